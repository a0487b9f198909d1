package com.caltemex.app.nav

/**
 * File-private, so these states are usable only within this file.
 */
private enum class Phase { Checking, SignedOut, PickingSchool, SignedIn }

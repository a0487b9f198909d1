package com.caltemex.app.ui.admin

/** گزینهٔ انتخاب در فرم‌های مدیریت: شناسه و برچسب. */
data class AdminPickOption(val id: Int, val label: String)

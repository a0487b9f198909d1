package com.caltemex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Brand colours; navy and blue match res/values/colors.xml (brand_navy, brand_blue).
val navy = Color(0xFF0B2545)
val blue = Color(0xFF1E63D6)
val blueSoft = Color(0xFFE3ECFB)
val teal = Color(0xFF0F8B8D)
val amber = Color(0xFFE09F3E)
val danger = Color(0xFFC0392B)
val textMain = Color(0xFF1B2330)
val textMuted = Color(0xFF6B7280)
val cardBorder = Color(0xFFE1E6EF)
val surfaceBg = Color(0xFFF5F7FB)

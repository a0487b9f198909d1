/*
 * Defines the closed set of detail screens in the parent area, each a singleton object carrying
 * the fixed title string shown for it.
 */
package com.caltemex.app.ui.parent

sealed interface ParentDetail {
    /**
     * Every case overrides title with a constant. Because the interface is sealed, a when over
     * ParentDetail can be exhaustive without an else branch, and any such when must handle each
     * added case.
     */
    val title: String
    data object Finance : ParentDetail { override val title = "شهریه و پرداخت" }
    data object Homework : ParentDetail { override val title = "تکالیف" }
    data object Exams : ParentDetail { override val title = "آزمون‌ها" }
    data object Schedule : ParentDetail { override val title = "برنامهٔ هفتگی" }
    data object Discipline : ParentDetail { override val title = "انضباط" }
    data object Notifications : ParentDetail { override val title = "اعلان‌ها" }
    data object SmsOutbox : ParentDetail { override val title = "پیامک‌های دریافتی" }
    data object Profile : ParentDetail { override val title = "حساب کاربری" }
    data object ChangePassword : ParentDetail { override val title = "تغییر رمز عبور" }
    data object Subscription : ParentDetail { override val title = "اشتراک والدین" }
}

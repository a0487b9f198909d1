/*
 * Drives sign-in and session handling end to end through the Compose UI against a stub server,
 * checking both what the screen shows and what the application's session store holds afterwards.
 * The stub server rule has order 0 and so wraps the compose rule: the server is up before the
 * activity starts and is stopped after it. Several tests recreate the activity scenario so that
 * the stored session, or its absence, alone decides which screen a fresh start shows. Sign-in goes
 * through the shared signIn helper, and each test waits on visible text rather than sleeping.
 */
package com.caltemex.app.account

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltemex.app.SchoolApp
import com.caltemex.app.testing.StubServerRule
import com.caltemex.app.testing.appComposeRule
import com.caltemex.app.testing.signIn
import com.caltemex.app.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * Order 1 puts this rule inside the server rule, so the activity it launches can reach the
     * server from its first frame.
     */
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * A getter, so each read goes through the activity in use, including the one rebuilt by
     * recreate.
     */
    private val app get() = compose.activity.application as SchoolApp

    @Test fun startShowsLoginAndRefusesEmptyOrWrongInput() {
        compose.waitForText("ورود به سامانهٔ مدرسه")
        // Submitting with both fields empty is answered on the client before any sign-in is tried,
        // and a wrong password then gets the server's refusal text.
        compose.onNodeWithTag("login_submit").performClick()
        compose.waitForText("نام کاربری و رمز عبور را وارد کنید.")
        compose.signIn("principal1", "wrong")
        compose.waitForText("نام کاربری یا رمز عبور نادرست است.")
        assertFalse(app.session.hasSession)
    }

    @Test fun aSingleSchoolAccountOpensItsShellAndTheSessionIsRestored() {
        compose.signIn("principal1")
        compose.waitForText("پنل مدیریت")
        compose.waitForText("مجتمع آموزشی فرهنگ · مدیر مدرسه")
        assertEquals("principal", app.session.role)
        // Recreate throws the activity away; the shell comes back only if the stored session is
        // read again on start.
        compose.activityRule.scenario.recreate()
        compose.waitForText("پنل مدیریت")
    }

    @Test fun anUnknownStoredTokenGoesBackToLogin() {
        compose.signIn("principal1")
        compose.waitForText("پنل مدیریت")
        // A token the stub server does not know: on restart the session check fails, the app
        // returns to login and clears the stored token, which the assertNull confirms.
        app.session.token = "expired-token"
        compose.activityRule.scenario.recreate()
        compose.waitForText("ورود به سامانهٔ مدرسه")
        assertNull(app.session.token)
    }

    @Test fun severalSchoolsOpenThePickerAndTheShellSwitchesSchool() {
        compose.signIn("teacher1")
        compose.waitForText("حساب شما به چند مدرسه دسترسی دارد")
        compose.onNodeWithText("دبیرستان پسرانه علامه طباطبایی").performClick()
        compose.waitForText("کلاس‌های من")
        // The school picked above is the one with id 2, and the session keeps that id.
        assertEquals(2, app.session.schoolId)
        compose.onNodeWithText("بیشتر").performClick()
        compose.waitForText("انتخاب مدرسهٔ دیگر")
        compose.onNodeWithText("انتخاب مدرسهٔ دیگر").performScrollTo().performClick()
        compose.waitForText("حساب شما به چند مدرسه دسترسی دارد")
        // The picker reopened from the shell offers to keep the current school, which returns to
        // the same shell unchanged.
        compose.onNodeWithText("ادامه با مدرسهٔ فعلی").performClick()
        compose.waitForText("کلاس‌های من")
    }

    @Test fun signOutForgetsTheSessionAcrossAStart() {
        compose.signIn("principal1")
        compose.waitForText("پنل مدیریت")
        compose.onNodeWithText("بیشتر").performClick()
        compose.waitForText("خروج از حساب")
        compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
        compose.waitForText("ورود به سامانهٔ مدرسه")
        assertFalse(app.session.hasSession)
        compose.activityRule.scenario.recreate()
        compose.waitForText("ورود به سامانهٔ مدرسه")
    }

    @Test fun aRoleWithNoShellGetsTheLoginWithItsMessage() {
        // This account signs in, but its role has no shell, so the login screen stays and shows
        // why.
        compose.signIn("accountant1")
        compose.waitForText("این نقش در نسخهٔ اندروید پشتیبانی نمی‌شود")
    }
}

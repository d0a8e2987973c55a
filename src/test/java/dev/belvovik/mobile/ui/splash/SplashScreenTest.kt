/*
 * Checks SplashScreen's timing with the test clock under manual control: the logo shows at once,
 * onFinished has not run after 900 ms, has run exactly once by 1300 ms, and does not run again
 * 2000 ms later.
 */
package dev.belvovik.mobile.ui.splash

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SplashScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTheLogoThenFinishesOnce() {
        var finished = 0
        // With auto-advance off, time moves only on advanceTimeBy, so each assertion sees an exact
        // elapsed time.
        rule.mainClock.autoAdvance = false
        rule.setContent { SplashScreen(onFinished = { finished++ }) }
        rule.onNodeWithContentDescription("Belvovik").assertIsDisplayed()
        rule.mainClock.advanceTimeBy(900)
        assertEquals(0, finished)
        rule.mainClock.advanceTimeBy(400)
        assertEquals(1, finished)
        rule.mainClock.advanceTimeBy(2000)
        assertEquals(1, finished)
    }
}

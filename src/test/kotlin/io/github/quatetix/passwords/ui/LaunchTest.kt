/*
 * Launches MainActivity with no vault, waits for the create-vault title and its confirm field, and
 * saves a screenshot. Every fourth pixel in each direction is sampled, and more than ten distinct
 * colours shows the screen was really drawn. FreshViewModels runs at order 0, before the compose
 * rule launches the activity.
 */
package io.github.quatetix.passwords.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's launch command: MainActivity's first screen, saved as target/screenshots/first-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @get:Rule(order = 0) val fresh = FreshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstStartShowsTheCreateVaultScreen() {
        val app = AppRobot(rule) { rule.activity.model }
        app.waitForText("Create your vault")
        app.waitForTag("confirm")
        val shot = app.screenshot("first-screen")
        val colours = HashSet<Int>()
        for (y in 0 until shot.height step 4) for (x in 0 until shot.width step 4) colours.add(shot.getPixel(x, y))
        assertTrue(colours.size > 10)
    }
}

/*
 * Drives MainActivity's Compose screens under Robolectric by test tag and visible text, and waits
 * on a view model supplied by a lambda. The lambda is read again on every check, so it always
 * follows the current activity's model. Each wait idles the main looper before testing its
 * condition, which lets queued main-thread work run between checks. FreshViewModels is a rule to
 * order before the compose rule, so each launch gets a factory holding the current test's
 * Application.
 */
package io.github.quatetix.passwords.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.github.quatetix.passwords.MASTER
import java.io.File
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity's screens by their texts and test tags, as a person would. */
class AppRobot(private val rule: AndroidComposeTestRule<*, out ComponentActivity>, private val model: () -> VaultModel) {
    fun waitFor(timeout: Long = 30_000, condition: () -> Boolean) {
        // Idling the looper inside the condition runs posted work such as model replies; the final
        // waitForIdle lets Compose settle once the condition holds.
        rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        rule.waitForIdle()
    }

    fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    fun waitForTag(tag: String) = waitFor { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until the tagged node exists, clicks it, then lets Compose settle.
     */
    fun tap(tag: String) = waitForTag(tag).let { rule.onNodeWithTag(tag).performClick() }.also { rule.waitForIdle() }
    /**
     * No waiting first: the text must already be on screen when this is called.
     */
    fun tapText(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    /**
     * Uses replacement rather than input, so an earlier value is overwritten and an empty string
     * clears the field.
     */
    fun type(tag: String, text: String) = waitForTag(tag).let { rule.onNodeWithTag(tag).performTextReplacement(text) }

    /**
     * Advances the main looper's clock by the given time, running delayed tasks that fall due in
     * that span, such as the idle lock or the clipboard timer.
     */
    fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    fun createVault(master: String = MASTER, confirmation: String = master) {
        // The confirm field marks the create screen, so typing waits for it.
        waitFor { rule.onAllNodes(hasTestTag("confirm")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("master").performTextInput(master)
        rule.onNodeWithTag("confirm").performTextInput(confirmation)
        tap("create")
        // Returns once the model is not busy, whether creation succeeded or was refused, so
        // callers must check the outcome themselves.
        waitFor { !model().busy }
    }

    fun unlock(master: String = MASTER) {
        waitForTag("unlock")
        rule.onNodeWithTag("master").performTextInput(master)
        tap("unlock")
        waitFor { !model().busy }
    }

    fun addLogin(title: String, username: String = "", password: String = "", url: String = "") {
        tap("new-login")
        type("title", title)
        if (username.isNotEmpty()) type("username", username)
        if (password.isNotEmpty()) type("password", password)
        if (url.isNotEmpty()) type("url", url)
        tap("save-login")
        // Waits on the model rather than the screen: no longer busy, editor closed, and a row with
        // this title listed.
        waitFor { !model().busy && model().editor == null && model().rows.any { it.title == title } }
    }

    fun screenshot(name: String): Bitmap {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bitmap)) }
        // Writes a full-quality PNG under target/screenshots, creating the folder first if needed.
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}

/**
 * Lifecycle keeps one AndroidViewModelFactory per process, holding the first Application; under
 * Robolectric each test has its own Application, so the factory is dropped before each launch.
 */
class FreshViewModels : ExternalResource() {
    override fun before() {
        // Sets the private static _instance field to null by reflection, so the next factory
        // request builds a new one around the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/*
 * Runs the app's jobs through MainActivity with its real model and engine, on a 411 by 1400 dp
 * screen. Each test first creates a vault through AppRobot, then acts by tag or text and checks
 * the model's state as well as the screen. Idle time passes by advancing the main looper's clock.
 * Picking a document is done by answering the activity's started intent with a content URI
 * registered on the shadow content resolver.
 */
package io.github.quatetix.passwords.ui

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import io.github.quatetix.passwords.MASTER
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowClipboardManager

/** The app's jobs A2 to A10 and A12 through MainActivity with the real model and engine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest {
    @get:Rule(order = 0) val fresh = FreshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every read goes through the current activity instead of keeping one model.
     */
    private val model get() = rule.activity.model
    private val app = AppRobot(rule) { model }
    private val status get() = model.message

    private fun vaultFile() = File(rule.activity.filesDir, "vault/vault.kdbx")

    @Test fun createVaultRefusesAMismatchThenCreates() {
        // The confirmation differs by a trailing "!", so creation is refused with the
        // length-and-match message and no vault file is written.
        app.createVault(confirmation = "$MASTER!")
        assertEquals("Use a master passphrase of at least 12 characters and confirm it exactly.", status)
        assertFalse(vaultFile().exists())
        // Only the confirm field is retyped; the master field still holds MASTER from the refused
        // attempt.
        app.type("confirm", MASTER)
        app.tap("create")
        app.waitFor { model.state.unlocked }
        assertTrue(vaultFile().exists())
    }

    @Test fun unlockAndLockByButtonBackgroundAndIdleTime() {
        app.createVault()
        app.tap("lock")
        app.unlock("not the passphrase")
        rule.onNodeWithTag("status").assertTextContains("Could not unlock", substring = true)
        app.unlock()
        assertTrue(model.state.unlocked)
        // Moving to CREATED stops the activity as going to the background would; on resuming, the
        // vault must be locked.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(model.state.unlocked)
        app.unlock()
        // Four idle minutes leave the vault unlocked and one more locks it, so the idle lock falls
        // after four minutes and by five.
        app.idle(Duration.ofMinutes(4))
        assertTrue(model.state.unlocked)
        app.idle(Duration.ofMinutes(1))
        assertFalse(model.state.unlocked)
    }

    @Test fun librarySearchesAndFiltersTrash() {
        app.createVault()
        app.addLogin("Mail", "me@mail.example", url = "https://mail.example")
        app.addLogin("Bank", "jo", url = "https://bank.example")
        // Only Mail matches "mail"; an empty search brings back both rows.
        app.type("search", "mail")
        app.waitFor { model.rows.map { it.title } == listOf("Mail") }
        app.type("search", "")
        app.waitFor { model.rows.size == 2 }
        app.tapText("Trash")
        // Nothing has been trashed yet, so the trash view is empty and shows its empty-state text.
        app.waitFor { model.trash && model.rows.isEmpty() }
        rule.onNodeWithText("No deleted logins").assertExists()
        app.tapText("Library")
        app.waitForTag("row-Bank")
    }

    @Test fun editorAddsEditsAndAsksBeforeDiscarding() {
        app.createVault()
        app.addLogin("Mail", "me", "pw", "https://mail.example")
        app.tap("row-Mail")
        app.waitForTag("title")
        app.type("username", "me2")
        // Closing with an unsaved change asks first. Keep editing returns with the change kept, so
        // the save stores both the username and the notes.
        app.tapText("Close")
        rule.onNodeWithText("Discard changes?").assertExists()
        app.tapText("Keep editing")
        app.type("notes", "n")
        app.tap("save-login")
        app.waitFor { model.editor == null && !model.busy }
        app.tap("row-Mail")
        app.waitFor { model.editor?.username == "me2" }
        assertEquals("n", model.editor!!.notes)
        // The URL was not touched by the edit and must survive it.
        assertEquals("https://mail.example", model.editor!!.url)
        app.type("title", "Changed")
        // Discard closes without saving, so the library still lists the old title Mail.
        app.tapText("Close")
        app.tapText("Discard")
        app.waitFor { model.editor == null }
        assertEquals(listOf("Mail"), model.rows.map { it.title })
    }

    @Test fun trashNeedsConfirmationAndRestores() {
        app.createVault()
        app.addLogin("Mail", "me", "pw")
        app.tap("row-Mail")
        app.tap("trash-or-restore")
        // Trashing needs a second, confirming tap; afterwards the library is empty.
        app.tap("trash-confirm")
        app.waitFor { model.editor == null && model.rows.isEmpty() && !model.busy }
        app.tapText("Trash")
        app.tap("row-Mail")
        // Restoring from the trash view puts the login back into the library.
        rule.onNodeWithText("Restore login").performClick()
        app.waitFor { model.editor == null && !model.busy }
        app.tapText("Library")
        app.waitFor { model.rows.map { it.title } == listOf("Mail") }
    }

    @Test fun generatedPasswordFillsTheEditor() {
        app.createVault()
        app.tap("new-login")
        app.type("title", "Shop")
        app.tap("generate")
        // Waits for a 24-character generated value; the saved login's password must have the same
        // length.
        app.waitFor { model.generated.length == 24 }
        app.tap("save-login")
        app.waitFor { model.editor == null && !model.busy }
        app.tap("row-Shop")
        app.waitFor { model.editor?.password?.length == 24 }
    }

    // Android 10 and later: an app in the background reads no clip description.
    @Implements(ClipboardManager::class)
    class BackgroundClipboard : ShadowClipboardManager() {
        /**
         * While background is set, the shadow returns no clip description, so the app cannot read
         * the clip's details before clearing it.
         */
        @Implementation public override fun getPrimaryClipDescription(): ClipDescription? =
            if (background) null else super.getPrimaryClipDescription()

        /**
         * Static, so the test can switch the behaviour of the shadow instance Robolectric creates;
         * it is reset in finally so later tests start without it.
         */
        companion object { var background = false }
    }

    /**
     * Installs the background clipboard shadow for this test only.
     */
    @Config(shadows = [BackgroundClipboard::class])
    @Test fun copiedPasswordIsSensitiveAndClearedAfter45Seconds() {
        app.createVault()
        app.addLogin("Mail", "me", "pw-1")
        app.tap("row-Mail")
        app.waitForTag("copy-password")
        app.tap("copy-password")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("pw-1", clipboard.primaryClip!!.getItemAt(0).text)
        // The copy must be marked sensitive in its description extras.
        assertTrue(clipboard.primaryClipDescription!!.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // 46 seconds passes the 45 second limit, so the copied password is cleared.
        app.idle(Duration.ofSeconds(46))
        assertFalse(clipboard.hasPrimaryClip())
        app.tap("copy-password")
        // Another clip replaces the copy before the timer fires and must be left in place when it
        // does.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "kept"))
        app.idle(Duration.ofSeconds(46))
        assertEquals("kept", clipboard.primaryClip!!.getItemAt(0).text)
        app.tap("copy-password")
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The third copy is followed by a move to the background, where the description reads as
        // null, and the clip must still be cleared.
        BackgroundClipboard.background = true
        try {
            app.idle(Duration.ofSeconds(46))
        } finally {
            BackgroundClipboard.background = false
        }
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test fun importReviewsTheChosenCsvThenImportsOrCancels() {
        app.createVault()
        // A header and two logins; the review reports both as new.
        val csv = "Title,URL,Username,Password,Notes,OTPAuth\nMail,https://mail.example,me,pw,,\nBank,https://bank.example,jo,pw2,,\n"
        fun choose() {
            app.tap("settings")
            app.tapText("Import Apple Passwords CSV")
            val shadow = shadowOf(rule.activity)
            // Import must start an ACTION_OPEN_DOCUMENT request, answered with a registered URI
            // just as if the user had picked that file.
            val started = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            val uri = Uri.parse("content://documents/passwords.csv")
            // Each call registers a new stream, since the previous import has already read its
            // stream to the end.
            shadowOf(rule.activity.contentResolver).registerInputStream(uri, csv.byteInputStream())
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            app.waitForTag("import-confirm")
        }
        choose()
        rule.onNodeWithText("New logins: 2", substring = true).assertExists()
        // Cancelling drops the review and imports nothing.
        app.tap("import-cancel")
        app.waitFor { model.importReview == null && !model.busy }
        assertTrue(model.rows.isEmpty())
        choose()
        app.tap("import-confirm")
        // Rows come sorted by title, so Bank is listed before Mail.
        app.waitFor { model.rows.map { it.title } == listOf("Bank", "Mail") }
    }

    @Test fun exportWritesTheEncryptedVault() {
        app.createVault()
        app.tap("settings")
        app.tapText("Export encrypted backup")
        // Waits until the create-document request has been started, then takes it.
        app.waitFor { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        val uri = Uri.parse("content://documents/backup.kdbx")
        val written = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, written)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitFor { written.size() > 0 }
        // Bytes arriving do not mean the writer is done, so a short pause comes before comparing.
        Thread.sleep(200)
        // The export must equal the vault file byte for byte.
        assertArrayEquals(vaultFile().readBytes(), written.toByteArray())
    }

    @Test fun biometricSettingsShowTheSetUpHintWithoutASensorOrKeystore() {
        app.createVault()
        app.tap("settings")
        app.waitForText("Set up a strong fingerprint")
        // The Robolectric device has no sensor or keystore, so biometrics are unavailable and the
        // enable option is absent.
        assertFalse(model.biometricAvailable)
        rule.onAllNodesWithText("Enable biometric unlock").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }
}

/*
 * Tests CredentialPickerActivity as BrowserExample starts it. A vault is written to disk with
 * logins for two origins, the browser package is installed with the app's signature, and the
 * picker is launched for result with an origin and a nonce. Tests unlock through the picker's own
 * fields, then read its result code and extras through Robolectric shadows. Starts from a wrong
 * caller or signature, a short nonce or an http origin must finish at once with a cancelled
 * result.
 */
package io.github.quatetix.passwords.ui

import android.app.Activity
import android.content.Context
import android.content.pm.Signature
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import io.github.quatetix.passwords.EngineSession
import io.github.quatetix.passwords.Login
import io.github.quatetix.passwords.MASTER
import io.github.quatetix.passwords.ui.BrowserExample.result
import io.github.quatetix.passwords.ui.BrowserExample.startPicker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** P1 to P3: the credential picker started for result by the browser example. */
@RunWith(RobolectricTestRunner::class)
class CredentialPickerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The vault folder under filesDir, which both the setup sessions and the picker use.
     */
    private val vault = File(context.filesDir, "vault").toPath()
    /**
     * Thirty-two characters, accepted as a nonce; "short-nonce" below is refused.
     */
    private val nonce = "n".repeat(32)

    /**
     * Creates the vault and closes the session, so the picker finds a complete vault on disk.
     */
    private fun vaultWithTwoOrigins() = EngineSession(vault).use {
        it.create()
        it.save(Login(title = "Mail", username = "me", password = "pw-mail", url = "https://mail.example/login"))
        it.save(Login(title = "Bank", username = "jo", password = "pw-bank", url = "https://bank.example"))
    }

    /**
     * Same looper idling as AppRobot.waitFor, with a 30 second limit.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun shown(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun showing(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun unlock(picker: CredentialPickerActivity, master: String = MASTER) {
        waitFor { shown("fill-master") }
        rule.onNodeWithTag("fill-master").performTextInput(master)
        rule.onNodeWithTag("fill-unlock").performClick()
        // Returns on any outcome of unlocking: a login row, the no-login text or the failure text.
        // Callers then assert which one appeared, and the picker must still be open.
        waitFor { !picker.isFinishing && (shown("fill-login:Mail") || shown("fill-login:Bank") || showing("No login") || showing("Unlock failed")) }
    }

    @Test fun fillsTheChosenLoginOfTheExactOrigin() {
        vaultWithTwoOrigins()
        BrowserExample.install()
        val picker = startPicker("https://mail.example/inbox", nonce).get()
        unlock(picker)
        // Only Mail shares the origin of the request. Its /login path differs from /inbox, yet it
        // is listed, while Bank is filtered out.
        assertTrue(shown("fill-login:Mail") && !shown("fill-login:Bank"))
        rule.onNodeWithTag("fill-login:Mail").performClick()
        waitFor { picker.isFinishing }
        val (code, data) = result(picker)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(listOf("https://mail.example", nonce, "me", "pw-mail"), listOf("origin", "nonce", "username", "password").map { data!!.getStringExtra(it) })
    }

    @Test fun refusesOtherCallersSignaturesNoncesAndOrigins() {
        vaultWithTwoOrigins()
        BrowserExample.install()
        BrowserExample.install("com.example.other")
        val starts = listOf(
            startPicker("https://mail.example", nonce, caller = "com.example.other"),
            startPicker("https://mail.example", "short-nonce"),
            startPicker("http://mail.example", nonce),
        )
        // The first three pickers are built before this reinstall. The reinstall signs the browser
        // differently, so the fourth start, valid in every other way, fails on signature alone.
        BrowserExample.install(signedAs = Signature("ffff"))
        val pickers = starts.map { it.get() } + startPicker("https://mail.example", nonce).get()
        // Every picker, each refused for one reason, must be finishing with RESULT_CANCELED.
        pickers.forEach { assertTrue(it.isFinishing); assertEquals(Activity.RESULT_CANCELED, result(it).first) }
    }

    @Test fun reportsAWrongPassphraseAnOriginWithoutLoginsAndCancels() {
        vaultWithTwoOrigins()
        BrowserExample.install()
        val picker = startPicker("https://shop.example", nonce).get()
        unlock(picker, "wrong passphrase")
        // After the wrong passphrase the picker stays open and shows its status, so a second
        // attempt with the right passphrase is possible.
        rule.onNodeWithTag("fill-status").assertExists()
        assertTrue(showing("Unlock failed"))
        unlock(picker)
        // shop.example has no login, so the right passphrase leads to the no-match text instead of
        // a list.
        waitFor { showing("No login matches this exact HTTPS website and port.") }
        rule.onNodeWithText("Cancel").performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, result(picker).first)
    }

    @Test fun aVaultChangedAfterItsPrivateCopyIsRefused() {
        vaultWithTwoOrigins()
        BrowserExample.install()
        val picker = startPicker("https://mail.example", nonce).get()
        unlock(picker)
        // Unlocking leaves exactly one file starting with credential- in noBackupFilesDir, and
        // only its owner may access it.
        val copy = context.noBackupFilesDir.listFiles()!!.single { it.name.startsWith("credential-") }
        assertEquals("rwx------", java.nio.file.Files.getPosixFilePermissions(copy.toPath()).let(java.nio.file.attribute.PosixFilePermissions::toString))
        // A second session changes the vault on disk after the picker made its copy, so choosing
        // Mail is refused and the result is cancelled.
        EngineSession(vault).use { it.unlock(); it.save(Login(title = "Shop", url = "https://shop.example")) }
        rule.onNodeWithTag("fill-login:Mail").performClick()
        waitFor { showing("The vault changed") }
        assertEquals(Activity.RESULT_CANCELED, result(picker).first)
    }
}

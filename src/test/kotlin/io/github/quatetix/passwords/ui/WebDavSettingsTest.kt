/*
 * Drives the app's WebDAV settings against a local server whose URL and credentials come from
 * system properties, with a random file name for each test. Engine sessions outside the app act as
 * a second device, publishing or editing the same remote vault. One test covers creating the
 * remote vault, a conflict and its resolution, and disconnecting. The other opens a published
 * vault from the create screen.
 */
package io.github.quatetix.passwords.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.github.quatetix.passwords.EngineSession
import io.github.quatetix.passwords.Login
import io.github.quatetix.passwords.MASTER
import io.github.quatetix.passwords.text
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A11: the WebDAV settings against the project's local server (scripts/webdav.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class WebDavSettingsTest {
    @get:Rule(order = 0) val fresh = FreshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val model get() = rule.activity.model
    private val app = AppRobot(rule) { model }
    private val url = "${System.getProperty("webdav.url", "https://localhost:8443/dav/")}app-${UUID.randomUUID()}.kdbx"
    private val user = System.getProperty("webdav.user", "vault")
    private val password = System.getProperty("webdav.password", "local-dav-password")

    private fun EngineSession.sync(action: String = "sync", vararg extra: Pair<String, Any>) =
        send(action, "endpoint" to url, "username" to user, "transportPassword" to password, *extra)

    /**
     * Fields are found by their label text; replacement overwrites any earlier value.
     */
    private fun connection() {
        app.tap("settings")
        rule.onNodeWithText("Vault URL").performTextReplacement(url)
        rule.onNodeWithText("Username").performTextReplacement(user)
        rule.onNodeWithText("WebDAV password").performTextReplacement(password)
    }

    /**
     * Clicks the last node with this text, the button in the confirmation dialog shown over the
     * settings, then lets Compose settle.
     */
    private fun lastWithText(text: String) = rule.onAllNodesWithText(text).onLast().performClick().also { rule.waitForIdle() }

    @Test fun createRemoteSyncKeepBothAndDisconnect() {
        app.createVault()
        app.addLogin("Mail", "me", "pw")
        connection()
        rule.onNodeWithText("Create remote vault").performClick()
        rule.onNodeWithText("Create remote vault?").assertExists()
        lastWithText("Create remote vault")
        // Settings close once the remote vault is created, and the endpoint and username are kept
        // in the vault-connection preferences.
        app.waitFor { !model.busy && !model.settings }
        assertEquals("Up to date with WebDAV.", model.message)
        val saved = rule.activity.getSharedPreferences("vault-connection", Context.MODE_PRIVATE)
        assertEquals(listOf(url, user), listOf(saved.getString("endpoint", null), saved.getString("username", null)))
        EngineSession().use { other ->
            other.sync("open_remote", "passphrase" to MASTER)
            val id = other.ids().single()
            // The other device changes the only login's username and syncs. The app's own change
            // to that login then conflicts with it.
            other.save(Login(id, "Mail", "other", "pw", "", "", false, other.entry(id).text("revision")))
            other.sync()
        }
        app.tap("row-Mail")
        app.type("username", "mine")
        app.tap("save-login")
        app.waitFor { model.editor == null && !model.busy }
        rule.onNodeWithContentDescription("Sync vault").performClick()
        // Sync is reached by its content description, and it must report exactly one conflict.
        app.waitFor { !model.busy && model.conflicts == 1 }
        app.tap("settings")
        rule.onNodeWithText("Resolve conflict").performClick()
        // Resolving keeps both versions: the local Mail and "Mail (other device)".
        app.waitFor { !model.busy && model.rows.size == 2 }
        assertEquals(listOf("Mail", "Mail (other device)"), model.rows.map { it.title })
        app.tap("settings")
        rule.onNodeWithText("Disconnect").performClick()
        lastWithText("Disconnect")
        // Disconnect clears all three fields and removes the stored endpoint.
        assertEquals(listOf("", "", ""), listOf(model.endpoint, model.username, model.transportPassword))
        assertNull(saved.getString("endpoint", null))
    }

    @Test fun openFromWebDavWithoutALocalVault() {
        // Another session publishes a vault before the app has one of its own, so the app opens on
        // the create screen.
        EngineSession().use { device ->
            device.create()
            device.save(Login(title = "Mail", username = "me"))
            device.sync("publish")
        }
        app.waitForTag("confirm")
        connection()
        app.type("remote-master", MASTER)
        rule.onNodeWithText("Open encrypted vault").performClick()
        // Opening with the master passphrase must unlock the remote vault and list its login.
        app.waitFor { !model.busy && model.state.unlocked && model.rows.isNotEmpty() }
        assertEquals(listOf("Mail"), model.rows.map { it.title })
    }
}

/*
 * Exercises WebDAV sync between engine sessions, each acting as a separate device, against a
 * server whose URL and credentials come from system properties with local defaults. Each test
 * starts from published(), which creates a vault holding the Mail login and publishes it. Further
 * sessions then open that remote copy, edit it, sync and compare their lists. The remote file name
 * carries a random UUID, so tests sharing the server folder never touch each other's vaults.
 */
package io.github.quatetix.passwords

import java.util.UUID
import okhttp3.Request as HttpRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** WebDAV jobs W1 to W5 against the project's local Apache server (scripts/webdav.sh). */
class SyncTest {
    private val folderUrl = System.getProperty("webdav.url", "https://localhost:8443/dav/")
    /**
     * JUnit builds a new instance for every test method, so each test gets its own UUID and its
     * own remote file.
     */
    private val url = "${folderUrl}vault-${UUID.randomUUID()}.kdbx"
    private val user = System.getProperty("webdav.user", "vault")
    private val password = System.getProperty("webdav.password", "local-dav-password")
    private val mail = Login(title = "Mail", username = "me", password = "pw-mail", url = "https://mail.example")

    /**
     * Adds the endpoint and both WebDAV credentials to every request; extra pairs such as the
     * passphrase or the conflict choice come after them.
     */
    private fun EngineSession.sync(action: String = "sync", vararg extra: Pair<String, Any>) =
        send(action, "endpoint" to url, "username" to user, "transportPassword" to password, *extra)

    /**
     * Sends a raw WebDAV request without the engine, used to list the folder or delete the remote
     * file. The Depth header is added only when given, and use closes the response once its body
     * is read.
     */
    private fun http(method: String, target: String, depth: String? = null): String = webDavClient().newCall(
        HttpRequest.Builder().url(target).header("Authorization", okhttp3.Credentials.basic(user, password))
            .apply { if (depth != null) header("Depth", depth) }.method(method, null).build(),
    ).execute().use { it.body.string() }

    private fun published(): EngineSession = EngineSession().apply {
        create()
        save(mail)
        // Publishing must report up to date before any test body runs, so a failure here shows in
        // every test.
        assertEquals("Up to date with WebDAV.", sync("publish").text("message"))
    }

    @Test fun publishUploadsTheVaultAndRemovesItsProbe() = published().use { device ->
        val remote = WebDav(url, user, password).get()!!
        // Both files must hash the same, so publish uploads the local vault.kdbx byte for byte.
        assertEquals(digest(java.nio.file.Files.readAllBytes(device.folder.resolve("vault.kdbx"))), digest(remote.bytes))
        // Depth 1 lists the folder's direct children; no name containing aurora-probe may be left
        // there after publish.
        assertFalse(http("PROPFIND", folderUrl, depth = "1").contains("aurora-probe"))
    }

    @Test fun openRemoteSavesAndUnlocksOnANewDevice() = published().use {
        // A wrong passphrase fails with category unlock, not with a transport error. The right one
        // then saves the vault and lists the published login.
        EngineSession().use { other ->
            assertEquals("unlock", other.sync("open_remote", "passphrase" to "wrong passphrase").text("category"))
            assertEquals("Encrypted WebDAV vault opened.", other.sync("open_remote", "passphrase" to MASTER).text("message"))
            assertEquals(listOf("Mail"), other.send("list").titles())
        }
    }

    @Test fun syncCarriesEditsBothWays() = published().use { first ->
        EngineSession().use { second ->
            second.sync("open_remote", "passphrase" to MASTER)
            second.save(Login(title = "Bank", url = "https://bank.example"))
            // Bank goes up first. The first device's sync then merges Bank and uploads Shop, and
            // the second device's last sync pulls Shop, so both lists end as the same three sorted
            // titles.
            assertEquals("Up to date with WebDAV.", second.sync().text("message"))
            first.save(Login(title = "Shop", url = "https://shop.example"))
            assertEquals("Up to date with WebDAV.", first.sync().text("message"))
            second.sync()
            assertEquals(listOf("Bank", "Mail", "Shop"), first.send("list").titles())
            assertEquals(first.send("list").titles(), second.send("list").titles())
        }
    }

    @Test fun conflictingEditsAreReportedThenBothKept() = published().use { first ->
        EngineSession().use { second ->
            second.sync("open_remote", "passphrase" to MASTER)
            // Both devices edit the single shared entry with a different username, each passing
            // the revision it last read, so neither save is refused locally.
            for ((device, name) in listOf(first to "alice", second to "bob")) {
                val id = device.ids().single()
                device.save(Login(id, "Mail", name, "pw", "https://mail.example", "", false, device.entry(id).text("revision")))
            }
            first.sync()
            // The first device has already uploaded alice, so this sync finds a remote change to
            // the entry it also changed and reports one conflict instead of up to date.
            val conflict = second.sync()
            assertEquals(listOf("conflict", "1"), listOf(conflict.text("category"), conflict.text("conflicts")))
            // With choice both, the local edit keeps the title and the remote one is kept as "Mail
            // (other device)".
            assertEquals("Up to date with WebDAV.", second.sync("sync", "choice" to "both").text("message"))
            assertEquals(listOf("Mail/bob", "Mail (other device)/alice"), second.send("list").rows().map { it.text("title") + "/" + it.text("username") })
        }
    }

    @Test fun errorsAreReportedByCategory() = published().use { device ->
        val wrongPassword = device.send("sync", "endpoint" to url, "username" to user, "transportPassword" to "wrong")
        // Plain http and a URL naming a different file must both be reported as invalid, before
        // the remote file is deleted for the missing case.
        val plainHttp = device.send("sync", "endpoint" to url.replace("https:", "http:"), "username" to user, "transportPassword" to password)
        val otherUrl = device.send("sync", "endpoint" to "${folderUrl}other.kdbx", "username" to user, "transportPassword" to password)
        // Deleting the remote file makes the next sync report missing.
        http("DELETE", url)
        val missing = device.sync()
        assertEquals(listOf("authentication", "invalid", "invalid", "missing"), listOf(wrongPassword, plainHttp, otherUrl, missing).map { it.text("category") })
    }
}

package io.github.quatetix.passwords

import java.nio.file.Files
import java.util.Base64
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine program's jobs E1 to E11, through Main or through the engine as Main joins it. */
class EngineTest {
    private val mail = Login(title = "Mail", username = "me@mail.example", password = "pw-mail", url = "https://mail.example")
    private val bank = Login(title = "bank", username = "jo", password = "pw-bank", url = "https://bank.example")

    @Test fun statusOfAFreshFolderCarriesEveryReplyField() {
        val reply = runMain(newFolder(), request("status")).single()
        assertEquals((0 until Reply.serializer().descriptor.elementsCount).map(Reply.serializer().descriptor::getElementName).toSet(), reply.keys)
        assertEquals(listOf("true", "false", "false", "0"), listOf("ok", "exists", "unlocked", "generation").map(reply::text))
    }

    @Test fun createNeedsTwelveEqualCharactersAndWritesTheVault() {
        val vault = newFolder()
        val replies = runMain(
            vault,
            request("create", "passphrase" to "short", "confirmation" to "short"),
            request("create", "passphrase" to MASTER, "confirmation" to "$MASTER!"),
            request("create", "passphrase" to MASTER, "confirmation" to MASTER),
        )
        assertEquals(listOf("invalid", "invalid", ""), replies.map { it.text("category") })
        assertEquals("true", replies[2].text("unlocked"))
        VaultCodec.preflight(Files.readAllBytes(vault.resolve("vault.kdbx")))
    }

    @Test fun unlockRefusesAWrongPassphraseAndLockLocks() = EngineSession().use { vault ->
        vault.create()
        vault.send("lock")
        val replies = listOf(vault.send("unlock", "passphrase" to "wrong passphrase"), vault.unlock(), vault.send("lock"), vault.send("list"))
        assertEquals(listOf("unlock", "", "", "locked"), replies.map { it.text("category") })
        assertEquals(listOf("false", "true", "false", "false"), replies.map { it.text("unlocked") })
    }

    @Test fun saveAddsEditsAndRefusesEmptyTitlesAndStaleRevisions() = EngineSession().use { vault ->
        vault.create()
        vault.save(mail)
        val id = vault.ids().single()
        val revision = vault.entry(id).text("revision")
        val replies = listOf(
            vault.save(Login(title = " ")),
            vault.save(Login(id, "Mail 2", "me", "pw", "https://mail.example", "", false, revision)),
            vault.save(Login(id, "Mail 3", "me", "pw", "https://mail.example", "", false, revision)),
        )
        assertEquals(listOf("invalid", "", "conflict"), replies.map { it.text("category") })
        assertEquals("Mail 2", vault.entry(id).text("title"))
    }

    @Test fun listSortsByTitleSearchesAndKeepsTrashApart() = EngineSession().use { vault ->
        vault.create()
        listOf(mail, bank, Login(title = "Old", url = "https://old.example", deleted = true)).forEach(vault::save)
        val lists = listOf(vault.send("list"), vault.send("list", "query" to "BANK.EX"), vault.send("list", "query" to "me@"), vault.send("list", "trash" to true))
        assertEquals(listOf(listOf("bank", "Mail"), listOf("bank"), listOf("Mail"), listOf("Old")), lists.map { it.titles() })
    }

    @Test fun getReturnsTheWholeLoginOrMissing() = EngineSession().use { vault ->
        vault.create()
        vault.save(mail)
        val entry = vault.entry(vault.ids().single())
        assertEquals(listOf("Mail", "me@mail.example", "pw-mail", "https://mail.example"), listOf("title", "username", "password", "url").map(entry::text))
        assertEquals("missing", vault.send("get", "id" to "no-such-id").text("category"))
    }

    @Test fun trashAndRestoreCheckTheGeneration() = EngineSession().use { vault ->
        vault.create()
        vault.save(mail)
        val id = vault.ids().single()
        val entry = vault.entry(id)
        vault.save(Login(id, "Mail", entry.text("username"), entry.text("password"), entry.text("url"), "", true, entry.text("revision")))
        assertEquals(listOf(id), vault.ids(trash = true))
        val generation = vault.send("status").text("generation").toLong()
        val stale = vault.send("set_deleted", "ids" to listOf(id), "expectedGeneration" to generation - 1, "deleted" to false)
        val restored = vault.send("set_deleted", "ids" to listOf(id), "expectedGeneration" to generation, "deleted" to false)
        assertEquals(listOf("conflict", "1 login restored."), listOf(stale.text("category"), restored.text("message")))
        assertEquals(listOf(listOf(id), emptyList()), listOf(vault.ids(), vault.ids(trash = true)))
    }

    @Test fun generateGivesTwentyFourCharacters() = EngineSession().use { vault ->
        vault.create()
        val generated = List(2) { vault.send("generate").text("generated") }
        assertTrue(generated.all { it.length == 24 } && generated[0] != generated[1])
    }

    @Test fun importPreviewsCountsThenCommitsOrCancels() = EngineSession().use { vault ->
        vault.create()
        vault.save(mail)
        val csv = "\uFEFFTitle,URL,Username,Password,Notes,OTPAuth\r\n" +
            "Mail,https://mail.example,me@mail.example,pw-mail,,\r\n" +
            "Mail,https://mail.example,me@mail.example,other,,\r\n" +
            "\"Shop, \"\"A\"\"\",https://shop.example,jo,pw,\"two\nlines\",otpauth://totp/shop?secret=ABC\r\n"
        val blob = Base64.getEncoder().encodeToString(csv.toByteArray())
        val review = vault.send("import_preview", "blob" to blob).getValue("importReview").jsonObject
        assertEquals(listOf("2", "1", "1", "1"), listOf("added", "duplicates", "alternatives", "verificationCodes").map(review::text))
        vault.send("import_cancel")
        assertEquals("invalid", vault.send("import_commit", "id" to review.text("token")).text("category"))
        assertEquals(listOf("Mail"), vault.send("list").titles())
        val token = vault.send("import_preview", "blob" to blob).getValue("importReview").jsonObject.text("token")
        assertEquals("Imported logins: 2. Encrypted locally. Remove the unencrypted source CSV when finished.", vault.send("import_commit", "id" to token).text("message"))
        assertEquals(listOf("Mail", "Mail", "Shop, \"A\""), vault.send("list").titles())
        val shop = vault.entry(vault.send("list", "query" to "shop").rows().single().text(""))
        assertEquals("two\nlines\n\nApple verification code (OTPAuth; code generation is not supported):\notpauth://totp/shop?secret=ABC", shop.text("notes"))
    }

    @Test fun backupRestoresIntoAnEmptyFolder() {
        val blob = EngineSession().use { vault ->
            vault.create()
            vault.save(mail)
            vault.send("backup").text("blob")
        }
        EngineSession().use { restored ->
            assertEquals("true", restored.send("import_vault", "blob" to blob, "passphrase" to MASTER).text("unlocked"))
            assertEquals(listOf("Mail"), restored.send("list").titles())
            assertEquals("invalid", restored.send("import_vault", "blob" to blob, "passphrase" to MASTER).text("category"))
        }
    }

    @Test fun badInputGetsRepliesAndABusyFolderOneStorageReply() {
        val folder = newFolder()
        val replies = runMain(folder, "{not json", request("fly"), """{"action":"status","protocol":2}""", request("status"))
        assertEquals(listOf("invalid", "invalid", "invalid", ""), replies.map { it.text("category") })
        assertEquals("Unknown vault action.", replies[1].text("message"))
        VaultEngine(folder).use {
            assertEquals(listOf("storage"), runMain(folder, request("status"), request("status")).map { it.text("category") })
        }
    }
}

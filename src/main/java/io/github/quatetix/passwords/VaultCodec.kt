/*
 * Converts between raw vault bytes and a KeePass 4.x database, accepting only one narrow profile
 * and producing vaults that fit it. Decoding runs preflight on the raw header, then the library
 * decoder, then validate on the parsed tree; encoding validates before serializing. create picks
 * header settings that preflight accepts, and entry writes only the fields and custom-data keys
 * that validate allows, while login reads them back.
 */
package io.github.quatetix.passwords

import app.keemobile.kotpass.cryptography.EncryptedValue
import app.keemobile.kotpass.database.Credentials
import app.keemobile.kotpass.database.decode
import app.keemobile.kotpass.database.encode
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.modifiers.binaries
import app.keemobile.kotpass.database.header.DatabaseHeader
import app.keemobile.kotpass.database.header.KdfParameters
import app.keemobile.kotpass.models.CustomDataValue
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryFields
import app.keemobile.kotpass.models.EntryValue
import app.keemobile.kotpass.models.Meta
import app.keemobile.kotpass.models.TimeData

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID

/**
 * create sets this key to "1", and validate rejects any database lacking that exact value.
 */
const val PROFILE = "aurora.passwords.profile"
/**
 * entry writes both of these keys, and validate allows no other entry custom-data key.
 */
const val REVISION = "aurora.revision"
const val DELETED = "aurora.deleted"
/**
 * 8 * 1024 * 1024 = 8,388,608 bytes; bounds both the encoded output and the input preflight
 * accepts.
 */
const val MAX_VAULT = 8 * 1024 * 1024

object VaultCodec {
  fun credentials(password: String): Credentials = Credentials.from(EncryptedValue.fromString(password))

  fun create(password: String): KeePassDatabase.Ver4x {
    val database = KeePassDatabase.Ver4x.create(
      "Passwords",
      Meta(
        generator = "Aurora Passwords 0.2.0",
        name = "Aurora Passwords",
        customData = mapOf(PROFILE to CustomDataValue("1")),
      ),
      credentials(password),
    )
    val argon2 = database.header.kdfParameters as KdfParameters.Argon2
    // Memory 67,108,864, 3 iterations and parallelism 1 sit at the low end of the ranges preflight
    // accepts, and compression is disabled, as preflight's field 3 check demands.
    return database.copy(
      header = database.header.copy(
        compression = DatabaseHeader.Compression.None,
        kdfParameters = argon2.copy(
          variant = KdfParameters.Argon2.Variant.Argon2id,
          parallelism = 1U,
          memory = 64UL * 1024UL * 1024UL,
          iterations = 3UL,
        ),
      ),
    )
  }

  fun encode(database: KeePassDatabase.Ver4x): ByteArray {
    validate(database)
    val output = ByteArrayOutputStream()
    database.encode(output, SafeXml)
    val bytes = output.toByteArray()
    // Checked only after full serialization; an oversized vault throws and no bytes are returned.
    requireVault(bytes.size <= MAX_VAULT, "Vault exceeds the preview size limit.")
    return bytes
  }

  fun decode(bytes: ByteArray, credentials: Credentials): KeePassDatabase.Ver4x {
    preflight(bytes)
    val database = try {
      KeePassDatabase.decode(ByteArrayInputStream(bytes), credentials, contentParser = SafeXml)
    } catch (e: VaultError) {
      throw e
    } catch (e: Exception) {
      // A wrong passphrase and corrupt data alike end in this one category.
      throw VaultError("unlock", "Could not unlock or authenticate this vault. Check the passphrase and file.")
    }
    val vault = database as? KeePassDatabase.Ver4x ?: throw VaultError("unsupported", "This preview supports Aurora KDBX 4.1 vaults.")
    validate(vault)
    return vault
  }

  /**
   * Accepts one flat root group of at most 3,000 entries with unique UUIDs, and no attachments,
   * icons or deleted objects. Each entry may have at most 20 history snapshots, and none of those
   * may hold history of its own.
   */
  private fun validate(database: KeePassDatabase.Ver4x) {
    val group = database.content.group
    requireVault(
      database.content.meta.customData[PROFILE]?.value == "1",
      "Only vaults created by this Aurora preview can be edited. Existing KeePass imports are not enabled.",
    )
    requireVault(
      group.groups.isEmpty() &&
        group.entries.size <= 3_000 &&
        group.entries.map(Entry::uuid).toSet().size == group.entries.size &&
        database.binaries.isEmpty() &&
        database.content.meta.customIcons.isEmpty() &&
        database.content.deletedObjects.isEmpty(),
      "Unsupported vault structure or entry count. The original file was kept.",
    )
    group.entries.forEach { entry ->
      requireVault(entry.history.size <= 20, "Entry history exceeds the preview limit.")
      requireVault(entry.history.all { it.history.isEmpty() }, "Nested entry history is not supported.")
      (entry.history + entry).forEach { snapshot ->
        requireVault(
          snapshot.fields.keys == setOf("Title", "UserName", "Password", "URL", "Notes") &&
            snapshot.binaries.isEmpty() &&
            snapshot.autoType == null &&
            snapshot.overrideUrl.isEmpty() &&
            snapshot.customData.keys.all { it == REVISION || it == DELETED },
          "Unsupported entry fields. The original file was kept.",
        )
      }
    }
  }

  // Checks the raw KDBX header before the file reaches the decoder.
  internal fun preflight(bytes: ByteArray) {
    requireVault(bytes.size in 128..MAX_VAULT, "Invalid or oversized vault file.")
    val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // The first twelve bytes, read as three little-endian ints, must equal fixed signature and
    // version values.
    requireVault(
      input.int == 0x9AA2D903.toInt() && input.int == 0xB54BFB67.toInt() && input.int == 0x00040001,
      "This preview requires KDBX 4.1.",
    )
    val seen = linkedSetOf<Int>()
    var data: ByteArray
    // Each header field is a type byte, a length and the data; type 0 ends the header.
    do {
      // Each field needs 5 bytes (a type byte plus a 4-byte length) and may start no later than
      // offset 65,536.
      requireVault(input.remaining() >= 5 && input.position() <= 65_536, "Invalid vault header.")
      val field = input.get().toInt() and 0xFF
      val length = input.int
      // seen.add is false for a repeated type, so duplicates fail; a length past the remaining
      // bytes fails before allocation.
      requireVault(
        field in setOf(0, 2, 3, 4, 7, 11, 12) && seen.add(field) && length in 0..65_536 && length <= input.remaining(),
        "Unsupported or invalid vault header.",
      )
      data = ByteArray(length).also(input::get)
      // Compares the lowercase hex of the field bytes with one fixed identifier.
      if (field == 2) requireVault(
        data.joinToString("") { "%02x".format(it) } == "31c1f2e6bf714350be5805216afc5aff",
        "This preview requires the AES-256 vault profile.",
      )
      if (field == 4) requireVault(length == 32, "Invalid master seed.")
      if (field == 7) requireVault(length == 16, "Invalid AES initialization vector.")
      if (field == 3) requireVault(
        length == 4 && ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).int == 0,
        "Compressed vault imports are not enabled in this preview.",
      )
      // The dictionary must have exactly these six keys, so the !! lookups below cannot fail.
      if (field == 11) {
        val dictionary = data.dictionary()
        requireVault(
          dictionary.keys == setOf("\$UUID", "V", "M", "I", "P", "S"),
          "This preview requires the supported Argon2id profile.",
        )
        val uuid = dictionary["\$UUID"]!!
        requireVault(uuid.contentEquals(byteArrayOf(0x9e.toByte(), 0x29, 0x8b.toByte(), 0x19, 0x56, 0xdb.toByte(), 0x47, 0x73, 0xb2.toByte(), 0x3d, 0xfc.toByte(), 0x3e, 0xc6.toByte(), 0xf0.toByte(), 0xa1.toByte(), 0xe6.toByte())), "This preview requires the supported Argon2id profile.")
        requireVault(
          dictionary.number("V", 4) == 19UL &&
            dictionary.number("M", 8) in (64UL * 1024UL * 1024UL)..(128UL * 1024UL * 1024UL) &&
            dictionary.number("I", 8) in 3UL..8UL &&
            dictionary.number("P", 4) in 1UL..4UL &&
            dictionary["S"]!!.size in 16..64,
          "Unsupported or excessive key-derivation settings.",
        )
      }
      if (field == 12) requireVault(data.dictionary().isEmpty(), "Public custom fields are not supported.")
    } while (field != 0)
    // data was declared outside the loop, so here it holds the type 0 field's bytes, which must be
    // four fixed bytes; types 2, 3, 4, 7 and 11 must all have appeared.
    requireVault(
      data.contentEquals(byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A)) && seen.containsAll(setOf(2, 3, 4, 7, 11)),
      "Incomplete vault header.",
    )
  }

  private fun Map<String, ByteArray>.number(name: String, length: Int): ULong {
    val data = this[name]!!
    requireVault(data.size == length, "Invalid key-derivation parameter.")
    val input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    // Widening goes through UInt, so the 4-byte value FF FF FF FF becomes 4,294,967,295, not -1.
    return if (length == 8) input.long.toULong() else input.int.toUInt().toULong()
  }

  // Parses a KDBX variant dictionary; it must end with a type 0 terminator.
  private fun ByteArray.dictionary(): Map<String, ByteArray> {
    val input = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    // Three bytes is the minimum: the 2-byte version plus a lone terminator, which yields an empty
    // map.
    requireVault(input.remaining() >= 3 && input.short.toInt() == 0x0100, "Invalid header dictionary.")
    val result = linkedMapOf<String, ByteArray>()
    var fields = 0
    while (true) {
      // fields is compared before incrementing, so at most 32 type bytes are read: 31 entries plus
      // the terminator.
      requireVault(input.hasRemaining() && fields++ < 32, "Invalid header dictionary.")
      val type = input.get().toInt() and 0xFF
      if (type == 0) { requireVault(!input.hasRemaining(), "Invalid header dictionary."); return result }
      requireVault(type in setOf(0x04, 0x05, 0x08, 0x0C, 0x0D, 0x18, 0x42), "Unknown header dictionary type.")
      // Each entry is a length-prefixed name followed by a length-prefixed value, each up to
      // 65,536 bytes.
      val parts = List(2) {
        requireVault(input.remaining() >= 4, "Truncated header dictionary.")
        val size = input.int
        requireVault(size in 0..65_536 && size <= input.remaining(), "Invalid header dictionary length.")
        ByteArray(size).also(input::get)
      }
      val name = String(parts[0])
      requireVault(name !in result, "Duplicate header dictionary field.")
      result[name] = parts[1]
    }
  }

  /**
   * Absent fields become empty strings, and deleted is true only for the exact value "true".
   */
  fun login(entry: Entry): Login = Login(
    id = entry.uuid.toString(),
    title = entry.fields.title?.content.orEmpty(),
    username = entry.fields.userName?.content.orEmpty(),
    password = entry.fields.password?.content.orEmpty(),
    url = entry.fields.url?.content.orEmpty(),
    notes = entry.fields.notes?.content.orEmpty(),
    deleted = entry.customData[DELETED]?.value == "true",
    revision = entry.customData[REVISION]?.value.orEmpty(),
  )

  /**
   * Every call writes all five fields as encrypted values and a fresh random REVISION, so each
   * save changes the revision.
   */
  fun entry(login: Login, previous: Entry?): Entry {
    val values = listOf("Title" to login.title, "UserName" to login.username, "Password" to login.password, "URL" to login.url, "Notes" to login.notes)
      .map { (name, value) -> name to EntryValue.Encrypted(EncryptedValue.fromString(value)) }
    val fields = EntryFields.of(*values.toTypedArray())
    // previous joins its own history with its history cleared, which keeps history flat; 20 old
    // snapshots plus previous make 21, trimmed to the newest 20.
    val history = previous?.let { (it.history + it.copy(history = emptyList())).takeLast(20) }.orEmpty()
    // Without previous, the entry gets a new random UUID and new time data; otherwise both carry
    // over, with the modification time set to now.
    return Entry(
      uuid = previous?.uuid ?: UUID.randomUUID(),
      times = previous?.times?.copy(lastModificationTime = Instant.now()) ?: TimeData.create(),
      fields = fields,
      history = history,
      customData = mapOf(REVISION to CustomDataValue(UUID.randomUUID().toString()), DELETED to CustomDataValue(login.deleted.toString())),
    )
  }
}

// Stand-in for the kotpass library: the KeePass XML document model (meta, one root group with
// entries and their history, custom data, deleted objects).
package app.keemobile.kotpass.models

import app.keemobile.kotpass.cryptography.EncryptedValue
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Models the KeePass XML document as immutable data: one root group nests groups and entries, each
 * entry keeps earlier states in history, and protected fields hold an EncryptedValue. This stub's
 * Meta has only four fields, while kotpass's Meta also carries settings such as the recycle bin
 * and history limits.
 */
data class DatabaseContent(val meta: Meta, val group: Group, val deletedObjects: List<DeletedObject> = emptyList())

data class Meta(
    val generator: String = "",
    val name: String = "",
    val customData: Map<String, CustomDataValue> = emptyMap(),
    val customIcons: Map<UUID, ByteArray> = emptyMap(),
)

data class CustomDataValue(val value: String, val lastModified: Instant? = null)

data class DeletedObject(val id: UUID, val dateTime: Instant)

data class Group(
    val uuid: UUID,
    val name: String,
    val times: TimeData? = TimeData.create(),
    val groups: List<Group> = emptyList(),
    val entries: List<Entry> = emptyList(),
)

data class Entry(
    val uuid: UUID,
    val times: TimeData? = TimeData.create(),
    val fields: EntryFields = EntryFields.of(),
    val history: List<Entry> = emptyList(),
    val customData: Map<String, CustomDataValue> = emptyMap(),
    val overrideUrl: String = "",
    val binaries: List<UUID> = emptyList(),
    val autoType: String? = null,
)

class EntryFields private constructor(private val fields: Map<String, EntryValue>) : Map<String, EntryValue> by fields {
    val title get() = this["Title"]
    val userName get() = this["UserName"]
    val password get() = this["Password"]
    val url get() = this["URL"]
    val notes get() = this["Notes"]

    override fun equals(other: Any?) = other is EntryFields && fields == other.fields
    override fun hashCode() = fields.hashCode()

    companion object {
        fun of(vararg fields: Pair<String, EntryValue>) = EntryFields(linkedMapOf(*fields))
    }
}

sealed class EntryValue {
    abstract val content: String

    data class Plain(override val content: String) : EntryValue()

    data class Encrypted(val value: EncryptedValue) : EntryValue() {
        override val content: String get() = value.text
    }
}

data class TimeData(
    val creationTime: Instant?,
    val lastAccessTime: Instant?,
    val lastModificationTime: Instant?,
    val locationChanged: Instant?,
    val expiryTime: Instant?,
    val expires: Boolean = false,
    val usageCount: Int = 0,
) {
    companion object {
        fun create(): TimeData {
            // KDBX 4 stores whole seconds, so a fresh value already equals its saved form.
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            return TimeData(now, now, now, now, now)
        }
    }
}

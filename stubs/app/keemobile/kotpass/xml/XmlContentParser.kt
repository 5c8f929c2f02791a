// Stand-in for the kotpass library: reads and writes the KeePass XML of a KDBX 4 payload.
package app.keemobile.kotpass.xml

import app.keemobile.kotpass.cryptography.EncryptedValue
import app.keemobile.kotpass.models.CustomDataValue
import app.keemobile.kotpass.models.DatabaseContent
import app.keemobile.kotpass.models.DeletedObject
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryFields
import app.keemobile.kotpass.models.EntryValue
import app.keemobile.kotpass.models.Group
import app.keemobile.kotpass.models.Meta
import app.keemobile.kotpass.models.TimeData
import app.keemobile.kotpass.models.XmlContext
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

interface XmlContentParser {
    fun unmarshalContent(xmlData: ByteArray, contextBlock: (Meta) -> XmlContext.Decode): DatabaseContent
    fun unmarshalContent(source: InputStream, contextBlock: (Meta) -> XmlContext.Decode): DatabaseContent
    fun marshalContent(context: XmlContext.Encode, content: DatabaseContent, pretty: Boolean): String
}

object DefaultXmlContentParser : XmlContentParser {
    // KDBX 4 times are little-endian seconds since 0001-01-01T00:00:00Z.
    private const val EPOCH_OFFSET = 62_135_596_800L

    override fun unmarshalContent(xmlData: ByteArray, contextBlock: (Meta) -> XmlContext.Decode) =
        unmarshalContent(ByteArrayInputStream(xmlData), contextBlock)

    override fun unmarshalContent(source: InputStream, contextBlock: (Meta) -> XmlContext.Decode): DatabaseContent {
        val factory = DocumentBuilderFactory.newInstance().apply {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            isExpandEntityReferences = false
        }
        val root = factory.newDocumentBuilder().parse(source).documentElement
        require(root.tagName == "KeePassFile") { "Not a KeePass document" }
        val meta = root.child("Meta")?.let(::meta) ?: Meta()
        // Protected values are unmasked in document order, after Meta, as the writer masked them.
        val context = contextBlock(meta)
        val body = requireNotNull(root.child("Root")) { "Missing Root" }
        val group = group(requireNotNull(body.child("Group")) { "Missing root group" }, context)
        val deleted = body.child("DeletedObjects")?.children("DeletedObject").orEmpty()
            .map { DeletedObject(uuid(it.text("UUID")), time(it.text("DeletionTime")) ?: Instant.EPOCH) }
        return DatabaseContent(meta, group, deleted)
    }

    /**
     * Only Generator, DatabaseName and CustomData are read into Meta here, so custom icons and the
     * other Meta settings are dropped; kotpass reads those too.
     */
    private fun meta(node: Element) = Meta(
        generator = node.text("Generator").orEmpty(),
        name = node.text("DatabaseName").orEmpty(),
        customData = customData(node),
    )

    private fun customData(node: Element) = node.child("CustomData")?.children("Item").orEmpty()
        .associate { it.text("Key").orEmpty() to CustomDataValue(it.text("Value").orEmpty(), time(it.text("LastModificationTime"))) }

    private fun group(node: Element, context: XmlContext.Decode): Group {
        // Children are read in order so protected values meet the stream in document order.
        val groups = mutableListOf<Group>()
        val entries = mutableListOf<Entry>()
        node.elements().forEach {
            when (it.tagName) {
                "Group" -> groups += group(it, context)
                "Entry" -> entries += entry(it, context)
            }
        }
        // Groups keep only UUID, Name, Times, subgroups and entries in this stub, and elements
        // such as Notes or IconID are ignored, whereas kotpass reads them.
        return Group(uuid(node.text("UUID")), node.text("Name").orEmpty(), node.child("Times")?.let(::times), groups, entries)
    }

    private fun entry(node: Element, context: XmlContext.Decode): Entry {
        val fields = mutableListOf<Pair<String, EntryValue>>()
        val history = mutableListOf<Entry>()
        node.elements().forEach { child ->
            when (child.tagName) {
                "String" -> {
                    val value = child.child("Value")
                    val text = value?.textContent.orEmpty()
                    fields += child.text("Key").orEmpty() to if (value?.getAttribute("Protected") == "True") {
                        val masked = Base64.getDecoder().decode(text)
                        EntryValue.Encrypted(EncryptedValue.fromBinary(context.stream.process(masked)))
                    } else {
                        EntryValue.Plain(text)
                    }
                }
                "History" -> child.children("Entry").forEach { history += entry(it, context) }
            }
        }
        // Binary references and AutoType are not read here, so binaries and autoType keep their
        // defaults, unlike kotpass, which fills them from the entry XML.
        return Entry(
            uuid = uuid(node.text("UUID")),
            times = node.child("Times")?.let(::times),
            fields = EntryFields.of(*fields.toTypedArray()),
            history = history,
            customData = customData(node),
            overrideUrl = node.text("OverrideURL").orEmpty(),
        )
    }

    private fun times(node: Element) = TimeData(
        creationTime = time(node.text("CreationTime")),
        lastAccessTime = time(node.text("LastAccessTime")),
        lastModificationTime = time(node.text("LastModificationTime")),
        locationChanged = time(node.text("LocationChanged")),
        expiryTime = time(node.text("ExpiryTime")),
        expires = node.text("Expires") == "True",
        usageCount = node.text("UsageCount")?.toIntOrNull() ?: 0,
    )

    /**
     * Only base64 binary times are read here; an ISO 8601 text time, the form KDBX 3 writes, makes
     * the Base64 decoder throw, while kotpass accepts both forms.
     */
    private fun time(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        val bytes = Base64.getDecoder().decode(text.trim())
        require(bytes.size == 8) { "Invalid time" }
        return Instant.ofEpochSecond(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).long - EPOCH_OFFSET)
    }

    private fun uuid(text: String?): UUID {
        val bytes = Base64.getDecoder().decode(text.orEmpty().trim())
        require(bytes.size == 16) { "Invalid UUID" }
        val buffer = ByteBuffer.wrap(bytes)
        return UUID(buffer.long, buffer.long)
    }

    private fun Element.elements(): List<Element> =
        (0 until childNodes.length).map(childNodes::item).filterIsInstance<Element>()

    private fun Element.children(name: String) = elements().filter { it.tagName == name }
    private fun Element.child(name: String) = elements().firstOrNull { it.tagName == name }
    private fun Element.text(name: String): String? = child(name)?.textContent

    override fun marshalContent(context: XmlContext.Encode, content: DatabaseContent, pretty: Boolean): String {
        val out = Writer(pretty)
        out.raw("""<?xml version="1.0" encoding="utf-8" standalone="yes"?>""")
        out.open("KeePassFile")
        out.open("Meta")
        out.leaf("Generator", content.meta.generator)
        out.leaf("DatabaseName", content.meta.name)
        // Meta.customIcons is never written by this stub, so icons are lost on save; kotpass
        // writes them.
        customData(out, content.meta.customData)
        out.close("Meta")
        out.open("Root")
        group(out, content.group, context)
        out.open("DeletedObjects")
        content.deletedObjects.forEach {
            out.open("DeletedObject"); out.leaf("UUID", uuid(it.id)); out.leaf("DeletionTime", time(it.dateTime)); out.close("DeletedObject")
        }
        out.close("DeletedObjects")
        out.close("Root")
        out.close("KeePassFile")
        return out.toString()
    }

    private fun group(out: Writer, group: Group, context: XmlContext.Encode) {
        out.open("Group")
        out.leaf("UUID", uuid(group.uuid))
        out.leaf("Name", group.name)
        group.times?.let { times(out, it) }
        group.entries.forEach { entry(out, it, context) }
        group.groups.forEach { group(out, it, context) }
        out.close("Group")
    }

    private fun entry(out: Writer, entry: Entry, context: XmlContext.Encode) {
        out.open("Entry")
        out.leaf("UUID", uuid(entry.uuid))
        if (entry.overrideUrl.isNotEmpty()) out.leaf("OverrideURL", entry.overrideUrl)
        entry.times?.let { times(out, it) }
        entry.fields.forEach { (key, value) ->
            out.open("String")
            out.leaf("Key", key)
            when (value) {
                is EntryValue.Plain -> out.leaf("Value", value.content)
                is EntryValue.Encrypted -> {
                    val plain = value.value.getBinary()
                    out.leaf("Value", Base64.getEncoder().encodeToString(context.stream.process(plain)), """ Protected="True"""")
                    plain.fill(0)
                }
            }
            out.close("String")
        }
        // entry.binaries and entry.autoType are not written here, so they are lost on save, unlike
        // kotpass, which writes both into the entry XML.
        customData(out, entry.customData)
        if (entry.history.isNotEmpty()) {
            out.open("History")
            entry.history.forEach { entry(out, it, context) }
            out.close("History")
        }
        out.close("Entry")
    }

    private fun customData(out: Writer, data: Map<String, CustomDataValue>) {
        if (data.isEmpty()) return
        out.open("CustomData")
        data.forEach { (key, value) ->
            out.open("Item")
            out.leaf("Key", key)
            out.leaf("Value", value.value)
            value.lastModified?.let { out.leaf("LastModificationTime", time(it)) }
            out.close("Item")
        }
        out.close("CustomData")
    }

    private fun times(out: Writer, times: TimeData) {
        out.open("Times")
        times.creationTime?.let { out.leaf("CreationTime", time(it)) }
        times.lastModificationTime?.let { out.leaf("LastModificationTime", time(it)) }
        times.lastAccessTime?.let { out.leaf("LastAccessTime", time(it)) }
        times.expiryTime?.let { out.leaf("ExpiryTime", time(it)) }
        out.leaf("Expires", if (times.expires) "True" else "False")
        out.leaf("UsageCount", times.usageCount.toString())
        times.locationChanged?.let { out.leaf("LocationChanged", time(it)) }
        out.close("Times")
    }

    private fun time(instant: Instant) = Base64.getEncoder().encodeToString(
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(instant.epochSecond + EPOCH_OFFSET).array(),
    )

    private fun uuid(id: UUID) = Base64.getEncoder().encodeToString(
        ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array(),
    )

    private class Writer(private val pretty: Boolean) {
        private val text = StringBuilder()
        private var depth = 0

        fun raw(value: String) { text.append(value); newline() }
        fun open(name: String) { indent(); text.append('<').append(name).append('>'); depth++; newline() }
        fun close(name: String) { depth--; indent(); text.append("</").append(name).append('>'); newline() }
        fun leaf(name: String, value: String, attributes: String = "") {
            indent()
            text.append('<').append(name).append(attributes).append('>')
            value.forEach {
                when (it) {
                    '&' -> text.append("&amp;")
                    '<' -> text.append("&lt;")
                    '>' -> text.append("&gt;")
                    '\r' -> text.append("&#13;")
                    else -> text.append(it)
                }
            }
            text.append("</").append(name).append('>')
            newline()
        }

        private fun indent() { if (pretty) repeat(depth) { text.append('\t') } }
        private fun newline() { if (pretty) text.append('\n') }
        override fun toString() = text.toString()
    }
}

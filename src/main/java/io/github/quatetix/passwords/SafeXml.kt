/*
 * Checks decrypted KeePass XML against a fixed element layout before letting the library's default
 * parser read it, and size-checks XML on the way out. Input is read into memory up to a size
 * bound, decoded as UTF-8 and scanned as text for DOCTYPE and ENTITY markup, replacement
 * characters and a non-UTF-8 encoding declaration. A SAX pass then walks the same bytes with a
 * stack of frames, one per open element, checking nesting, depth, element count, attributes, stray
 * text, repeated fields and repeated String or Item keys. Only after every check passes are those
 * bytes handed to DefaultXmlContentParser; marshalling delegates first and checks the output size
 * afterwards.
 */
package io.github.quatetix.passwords

import app.keemobile.kotpass.models.DatabaseContent
import app.keemobile.kotpass.models.Meta
import app.keemobile.kotpass.models.XmlContext
import app.keemobile.kotpass.xml.DefaultXmlContentParser
import app.keemobile.kotpass.xml.XmlContentParser
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

object SafeXml : XmlContentParser {
    /**
     * 4 MiB, or 4,194,304 bytes, applied both to input read in and to marshalled output encoded as
     * UTF-8.
     */
    private const val MAX_XML = 4 * 1024 * 1024
    /**
     * Counted across the whole document, not per parent.
     */
    private const val MAX_ELEMENTS = 200_000
    /**
     * The stack must hold fewer than 16 frames before a push, so at most 16 levels of nesting are
     * accepted.
     */
    private const val MAX_DEPTH = 16
    /**
     * Limit in characters on the text of one Key element, summed over all SAX character chunks.
     */
    private const val MAX_FIELD_NAME = 512

    /**
     * Elements allowed to hold non-whitespace text; any other open element may contain only
     * whitespace.
     */
    private val leaves = (
        "UUID Generator SettingsChanged DatabaseName DatabaseNameChanged " +
            "DatabaseDescription DatabaseDescriptionChanged DefaultUserName DefaultUserNameChanged " +
            "MaintenanceHistoryDays Color MasterKeyChanged MasterKeyChangeRec MasterKeyChangeForce " +
            "RecycleBinEnabled RecycleBinUUID RecycleBinChanged EntryTemplatesGroup " +
            "EntryTemplatesGroupChanged HistoryMaxItems HistoryMaxSize LastSelectedGroup " +
            "LastTopVisibleGroup ProtectTitle ProtectUserName ProtectPassword ProtectURL " +
            "ProtectNotes Name Notes IconID CustomIconUUID Tags IsExpanded " +
            "DefaultAutoTypeSequence EnableAutoType EnableSearching LastTopVisibleEntry " +
            "PreviousParentGroup ForegroundColor BackgroundColor OverrideURL QualityCheck " +
            "Key Value CreationTime LastModificationTime LastAccessTime ExpiryTime Expires " +
            "UsageCount LocationChanged DeletionTime"
        )
        .split(" ")
        .toSet()

    /**
     * Allowed direct children for each parent name; a name with no entry here, such as any leaf,
     * gets an empty set through orEmpty, so any child under it is rejected.
     */
    private val children = mapOf(
        "KeePassFile" to setOf("Meta", "Root"),
        "Root" to setOf("Group", "DeletedObjects"),
        "Meta" to (
            "Generator SettingsChanged DatabaseName DatabaseNameChanged " +
                "DatabaseDescription DatabaseDescriptionChanged DefaultUserName " +
                "DefaultUserNameChanged MaintenanceHistoryDays Color MasterKeyChanged " +
                "MasterKeyChangeRec MasterKeyChangeForce RecycleBinEnabled RecycleBinUUID " +
                "RecycleBinChanged EntryTemplatesGroup EntryTemplatesGroupChanged " +
                "HistoryMaxItems HistoryMaxSize LastSelectedGroup LastTopVisibleGroup " +
                "MemoryProtection CustomData CustomIcons Binaries"
            )
            .split(" ")
            .toSet(),
        "MemoryProtection" to setOf(
            "ProtectTitle",
            "ProtectUserName",
            "ProtectPassword",
            "ProtectURL",
            "ProtectNotes",
        ),
        "Group" to (
            "UUID Name Notes IconID CustomIconUUID Tags IsExpanded " +
                "DefaultAutoTypeSequence EnableAutoType EnableSearching LastTopVisibleEntry " +
                "PreviousParentGroup Times Entry Group CustomData"
            )
            .split(" ")
            .toSet(),
        "Entry" to (
            "UUID IconID CustomIconUUID ForegroundColor BackgroundColor " +
                "OverrideURL Tags QualityCheck PreviousParentGroup Times String History " +
                "CustomData"
            )
            .split(" ")
            .toSet(),
        "History" to setOf("Entry"),
        "String" to setOf("Key", "Value"),
        "CustomData" to setOf("Item"),
        "Item" to setOf("Key", "Value", "LastModificationTime"),
        "Times" to setOf(
            "CreationTime",
            "LastModificationTime",
            "LastAccessTime",
            "ExpiryTime",
            "Expires",
            "UsageCount",
            "LocationChanged",
        ),
        "DeletedObjects" to setOf("DeletedObject"),
        "DeletedObject" to setOf("UUID", "DeletionTime"),
    )

    /**
     * Wraps the bytes in a stream so both entry points share the same checks.
     */
    override fun unmarshalContent(
        xmlData: ByteArray,
        contextBlock: (Meta) -> XmlContext.Decode,
    ): DatabaseContent = unmarshalContent(ByteArrayInputStream(xmlData), contextBlock)

    override fun unmarshalContent(
        source: InputStream,
        contextBlock: (Meta) -> XmlContext.Decode,
    ): DatabaseContent {
        // The whole payload is kept in memory because it is scanned three times: as text, by SAX,
        // and by the default parser.
        val data = readBounded(source, MAX_XML)
        requireVault(data.size <= MAX_XML, "Vault content is too large.")
        // A decoder from newDecoder reports malformed input instead of replacing it, so invalid
        // UTF-8 throws here.
        val value = Charsets.UTF_8
            .newDecoder()
            .decode(ByteBuffer.wrap(data))
            .toString()
        // Case-insensitive text checks over the whole document; a literal U+FFFD anywhere, even
        // inside a value, is also rejected.
        requireVault(
            !value.contains("<!DOCTYPE", true) &&
                !value.contains("<!ENTITY", true) &&
                !value.contains("\uFFFD"),
            "XML entities or non-UTF8 content are not supported.",
        )
        // A leading BOM and whitespace are skipped; only the text before the first "?>" is
        // searched, so encoding="ISO-8859-1" fails while a declaration with no encoding passes.
        if (value.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("<?xml")) {
            val encoding = value
                .substringBefore("?>")
                .let { Regex("""encoding\s*=\s*['"]([^'"]+)['"]""").find(it)?.groupValues?.get(1) }
            requireVault(encoding == null || encoding.equals("utf-8", true), "Vault XML must use UTF-8.")
        }

        // Namespace awareness fills in the uri argument that startElement requires to be empty;
        // external entity loading is switched off as a second guard beside the text scan.
        val parserFactory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }

        // Per open element: names of children already seen, keys collected from its String or Item
        // children, buffered Key text, and the text of its most recent Key child.
        class Frame(val name: String) {
            val seen = mutableSetOf<String>()
            val keys = mutableSetOf<String>()
            val text = StringBuilder()
            var key = ""
        }

        val stack = ArrayDeque<Frame>()
        var elements = 0
        // Rejects any element, attribute, text or duplicate outside the expected KeePass layout.
        parserFactory.newSAXParser().parse(
            ByteArrayInputStream(data),
            object : DefaultHandler() {
                override fun startElement(
                    uri: String,
                    localName: String,
                    qName: String,
                    attrs: Attributes,
                ) {
                    // The && chain short-circuits, so the counter advances only after the depth
                    // check passes; elements++ compares the old value, so element 200,000 passes
                    // and element 200,001 fails.
                    val supported = uri.isEmpty() &&
                        stack.size < MAX_DEPTH &&
                        elements++ < MAX_ELEMENTS &&
                        if (stack.isEmpty()) {
                            qName == "KeePassFile"
                        } else {
                            qName in children[stack.last().name].orEmpty()
                        }
                    requireVault(supported, "Unsupported vault XML structure.")
                    if (stack.isNotEmpty()) {
                        // Only these parent–child pairs may repeat, e.g. a Group may hold many
                        // Entry and Group children but a second Name fails.
                        val repeatable = when (stack.last().name) {
                            "Group" -> qName == "Group" || qName == "Entry"
                            "Entry" -> qName == "String"
                            "History" -> qName == "Entry"
                            "CustomData" -> qName == "Item"
                            "DeletedObjects" -> qName == "DeletedObject"
                            else -> false
                        }
                        // add runs before the repeatable test, so repeatable names are still
                        // recorded in seen.
                        requireVault(stack.last().seen.add(qName) || repeatable, "Duplicate vault XML field.")
                    }
                    // Any attribute fails unless it is Protected on a Value element with the exact
                    // value True or False; elements without attributes skip the loop.
                    for (index in 0 until attrs.length) {
                        requireVault(
                            qName == "Value" &&
                                attrs.getQName(index) == "Protected" &&
                                attrs.getValue(index) in setOf("True", "False"),
                            "Unsupported vault XML attribute.",
                        )
                    }
                    stack += Frame(qName)
                }

                override fun characters(chars: CharArray, start: Int, length: Int) {
                    // Before the root opens the stack is empty and no text check applies.
                    if (stack.isNotEmpty() && stack.last().name !in leaves) {
                        requireVault(
                            (start until start + length).all { chars[it].isWhitespace() },
                            "Unexpected text in the vault XML structure.",
                        )
                    }
                    val frame = stack.lastOrNull()
                    // Only Key text is buffered; the length check runs per chunk because SAX may
                    // split one text node across several calls.
                    if (frame?.name == "Key") {
                        requireVault(
                            stack.last().text.length + length <= MAX_FIELD_NAME,
                            "Vault field name is too long.",
                        )
                        stack.last().text.appendRange(chars, start, start + length)
                    }
                }

                override fun endElement(uri: String, localName: String, qName: String) {
                    // SAX only delivers balanced end tags, so a frame is always present to pop.
                    val frame = stack.removeLast()
                    if (qName == "Key" && stack.isNotEmpty()) {
                        // The Key text moves to its enclosing String or Item frame for the
                        // duplicate check below.
                        stack.last().key = frame.text.toString()
                    }
                    if (qName in setOf("String", "Item") && stack.isNotEmpty()) {
                        // The key set sits on the grandparent, e.g. the Entry, so two String
                        // fields with the same Key in one Entry fail.
                        requireVault(
                            stack.last().keys.add(frame.key),
                            "Duplicate vault field key.",
                        )
                    }
                }
            },
        )
        // Parsing is redone on the original bytes by the library, which builds the content only
        // after validation.
        return DefaultXmlContentParser.unmarshalContent(data, contextBlock)
    }

    override fun marshalContent(
        context: XmlContext.Encode,
        content: DatabaseContent,
        pretty: Boolean,
    ): String = DefaultXmlContentParser
        .marshalContent(context, content, pretty)
        .also {
            requireVault(
                it.toByteArray().size <= MAX_XML,
                "Vault content exceeds the preview limit. Existing saved data is unchanged.",
            )
        }
}

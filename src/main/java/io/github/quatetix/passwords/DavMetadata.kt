/*
 * Parses a WebDAV multistatus XML body and returns the one ETag it reports for the target
 * resource, or null on anything unexpected. The bytes must first pass size, strict UTF-8, no-DTD
 * and UTF-8-declaration checks. A namespace-aware SAX pass then builds a small tree of Node
 * objects under depth and element-count limits. That tree must hold exactly one DAV: response
 * whose href resolves to the target, with exactly one getetag across its propstats that report
 * status 200. Any exception, including a failed require, yields null.
 */
package io.github.quatetix.passwords

import java.io.ByteArrayInputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/** Strictly extracts one HTTP 200 WebDAV ETag. */
object DavMetadata {
    /**
     * Holds one element's namespace URI, local name, all of its direct text and its child elements
     * in document order.
     */
    private class Node(val namespace: String, val name: String) {
        val text = StringBuilder()
        val children = mutableListOf<Node>()
        fun dav(name: String): List<Node> =
            children.filter { it.namespace == "DAV:" && it.name == name }
    }

    fun etag(bytes: ByteArray, target: String): String? = run { try {
        require(bytes.size <= 64 * 1024)
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        // Reject DTDs and entity declarations outright.
        require(!text.contains("<!DOCTYPE", ignoreCase = true) &&
            !text.contains("<!ENTITY", ignoreCase = true))
        // A leading BOM or whitespace is skipped, and only the text before the first "?>" is
        // searched for an encoding attribute.
        if (text.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("<?xml")) {
            val declared = Regex("""encoding\s*=\s*['"]([^'"]+)['"]""")
                .find(text.substringBefore("?>"))?.groupValues?.get(1)
            require(declared == null || declared.equals("utf-8", true))
        }

        val factory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        var root: Node? = null
        val stack = ArrayDeque<Node>()
        var elements = 0
        factory.newSAXParser().parse(
            ByteArrayInputStream(bytes),
            object : DefaultHandler() {
                override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
                    throw SAXException("External DAV entities are not supported")
                }

                override fun startElement(
                    uri: String,
                    localName: String,
                    qName: String,
                    attrs: Attributes,
                ) {
                    // Depth stays below 12 open elements. Because the old count is compared, at
                    // most 1024 elements are allowed in total.
                    require(stack.size < 12 && elements++ < 1024)
                    val node = Node(uri, localName)
                    if (stack.isEmpty()) {
                        // A second top-level element fails this check, so the tree always has a
                        // single root.
                        require(root == null)
                        root = node
                    } else {
                        stack.last().children += node
                    }
                    stack.addLast(node)
                }

                override fun characters(chars: CharArray, start: Int, length: Int) {
                    // Text outside any element is dropped, and text inside goes to the innermost
                    // open element, including whitespace between its children.
                    stack.lastOrNull()?.text?.append(chars, start, length)
                }

                override fun endElement(uri: String, localName: String, qName: String) {
                    stack.removeLast()
                }
            },
        )

        val document = root ?: return null
        if (document.namespace != "DAV:" || document.name != "multistatus") return null
        val response = document.dav("response").singleOrNull() ?: return null
        val href = response.dav("href").singleOrNull()?.text?.toString()?.trim() ?: return null
        val base = URI(target)
        if (base.resolve(href).normalize() != base) return null
        // Only propstat blocks whose single status reads like "HTTP/1.1 200 OK" or "HTTP/2 200"
        // count. A block reading "HTTP/1.1 404 Not Found" is skipped.
        val properties = response.dav("propstat").filter { status ->
            status.dav("status").singleOrNull()?.text?.toString()?.trim()
                ?.matches(Regex("HTTP/\\d(?:\\.\\d)? 200(?: .*)?")) == true
        }.flatMap { it.dav("prop") }.flatMap { it.dav("getetag") }
        val etag = properties.singleOrNull() ?: return null
        // A getetag with child elements is rejected. The text is trimmed of spaces, tabs, CR and
        // LF, while any quotes around it are kept.
        if (etag.children.isNotEmpty()) return null
        etag.text.toString().trim(' ', '\t', '\r', '\n')
    } catch (_: Exception) {
        null
    } }
}

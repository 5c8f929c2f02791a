package io.github.quatetix.passwords

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val MASTER = "correct horse battery"

fun newFolder(): Path = Files.createTempDirectory("vault-test").resolve("vault")

/** Runs the engine program (Main.kt) on a folder with JSON request lines, as its users do. */
fun runMain(folder: Path, vararg lines: String): List<JsonObject> {
    val input = System.`in`
    val output = System.out
    val buffer = ByteArrayOutputStream()
    System.setIn(ByteArrayInputStream(lines.joinToString("\n", postfix = "\n").toByteArray()))
    System.setOut(PrintStream(buffer, true))
    try {
        main(arrayOf(folder.toString()))
    } finally {
        System.setIn(input)
        System.setOut(output)
    }
    return buffer.toString().lines().filter(String::isNotBlank).map { Json.parseToJsonElement(it).jsonObject }
}

/** One JSON request line: the action and its fields. */
fun request(action: String, vararg fields: Pair<String, Any>): String = JsonObject(
    mapOf("action" to JsonPrimitive(action)) + fields.associate { (key, value) -> key to json(value) },
).toString()

private fun json(value: Any): JsonElement = when (value) {
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Login -> wire.encodeToJsonElement(Login.serializer(), value)
    is List<*> -> Json.parseToJsonElement(value.joinToString(",", "[", "]") { JsonPrimitive(it.toString()).toString() })
    else -> error("unsupported $value")
}

/** The engine as Main joins it (wire decode, execute, wire encode), kept open across requests. */
class EngineSession(val folder: Path = newFolder()) : Closeable {
    private val engine = VaultEngine(folder)

    fun send(action: String, vararg fields: Pair<String, Any>): JsonObject = Json.parseToJsonElement(
        wire.encodeToString(Reply.serializer(), engine.execute(wire.decodeFromString(Request.serializer(), request(action, *fields)))),
    ).jsonObject

    fun create() = send("create", "passphrase" to MASTER, "confirmation" to MASTER)
    fun unlock() = send("unlock", "passphrase" to MASTER)
    fun save(login: Login) = send("save", "entry" to login)
    fun ids(trash: Boolean = false) = send("list", "trash" to trash).rows().map { it.text("") }
    fun entry(id: String) = send("get", "id" to id).getValue("entry").jsonObject

    override fun close() = engine.close()
}

fun JsonObject.text(name: String): String = getValue(name).jsonPrimitive.content
fun JsonObject.rows(): List<JsonObject> = getValue("entries").jsonArray.map { it.jsonObject }
fun JsonObject.titles(): List<String> = rows().map { it.text("title") }

package io.github.quatetix.passwords

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** Reads an Apple Passwords CSV export (Title,URL,Username,Password,Notes,OTPAuth) into logins. */
object AppleCsv {
    private const val MAX_CSV = 2 * 1024 * 1024
    private const val OTP_NOTE = "Apple verification code (OTPAuth; code generation is not supported):\n"

    fun read(input: InputStream): ByteArray = readBounded(input, MAX_CSV)

    fun parse(bytes: ByteArray): List<Login> {
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
        } catch (_: Exception) {
            throw VaultError("invalid", "The selected CSV could not be read.")
        }
        val rows = records(text).filterNot { row -> row.all(String::isEmpty) }
        val header = rows.firstOrNull()?.map(String::trim) ?: throw VaultError("invalid", "The CSV contains no logins.")
        val columns = listOf("Title", "URL", "Username", "Password", "Notes", "OTPAuth").map(header::indexOf)
        if (columns.take(4).any { it < 0 }) throw VaultError("invalid", "This is not an Apple Passwords CSV export.")
        return rows.drop(1).map { row ->
            if (row.size != header.size) throw VaultError("invalid", "The CSV has a row with a wrong number of fields.")
            val (title, url, username, password, notes) = columns.take(5).map { if (it < 0) "" else row[it] }
            val otp = columns[5].let { if (it < 0) "" else row[it] }
            val login = Login(
                title = title,
                username = username,
                password = password,
                url = url,
                notes = if (otp.isEmpty()) notes else listOf(notes, OTP_NOTE + otp).filter(String::isNotEmpty).joinToString("\n\n"),
            )
            if (!validLogin(login)) throw VaultError("invalid", "Each CSV login needs a title and fields within the supported size.")
            login
        }
    }

    // RFC 4180 records: quoted fields may hold commas, doubled quotes and line breaks.
    private fun records(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < text.length) {
            val c = text[index++]
            when {
                quoted && c == '"' && text.getOrNull(index) == '"' -> { field.append('"'); index++ }
                quoted && c == '"' -> quoted = false
                quoted -> field.append(c)
                c == '"' && field.isEmpty() -> quoted = true
                c == ',' -> { row += field.toString(); field.clear() }
                c == '\r' || c == '\n' -> {
                    if (c == '\r' && text.getOrNull(index) == '\n') index++
                    row += field.toString(); field.clear(); rows += row; row = mutableListOf()
                }
                else -> field.append(c)
            }
        }
        if (quoted) throw VaultError("invalid", "The CSV has an unterminated quoted field.")
        if (field.isNotEmpty() || row.isNotEmpty()) { row += field.toString(); rows += row }
        return rows
    }
}

/*
 * Serves a vault at the one path argument: each UTF-8 input line is decoded as a Request, executed
 * by VaultEngine, and answered with one JSON Reply line until input ends.
 */
package io.github.quatetix.passwords

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.nio.file.Paths

fun main(args: Array<String>) {
    // Any argument count other than one exits silently, with no output.
    if (args.size != 1) return
    val output = PrintWriter(OutputStreamWriter(System.out, Charsets.UTF_8), true)
    val engine = try {
        VaultEngine(Paths.get(args[0]))
    } catch (_: Exception) {
        // If the engine cannot be opened, one storage-category reply is printed and the program
        // exits.
        output.println(wire.encodeToString(Reply.serializer(), Reply(ok = false, category = "storage", message = "Private vault storage is unavailable or already owned.")))
        return
    }
    engine.use {
        val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        while (true) {
            val line = StringBuilder()
            var closed = false
            while (true) {
                val value = input.read()
                if (value == -1) {
                    closed = true
                    break
                }
                if (value == '\n'.code) break
                // An oversized request line ends the session without a reply.
                if (line.length >= 12 * 1024 * 1024) return@use
                line.append(value.toChar())
            }
            // End of input with nothing buffered ends the loop, but a final unterminated line is
            // still executed and answered below.
            if (closed && line.isEmpty()) return@use
            // Decoding and engine failures alike become one generic invalid reply, so the loop
            // keeps running.
            val reply = try {
                engine.execute(wire.decodeFromString(Request.serializer(), line.toString()))
            } catch (_: Exception) {
                Reply(ok = false, category = "invalid", message = "Invalid vault request.")
            }
            output.println(wire.encodeToString(Reply.serializer(), reply))
            if (closed) return@use
        }
    }
}

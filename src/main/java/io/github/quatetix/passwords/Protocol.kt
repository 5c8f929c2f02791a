/*
 * Strict shared JSON codec, plus a check that throws an invalid-category VaultError.
 */
package io.github.quatetix.passwords

import kotlinx.serialization.json.Json

val wire = Json {
    ignoreUnknownKeys = false
    encodeDefaults = true
}

fun requireVault(condition: Boolean, message: String) {
    if (!condition) throw VaultError("invalid", message)
}

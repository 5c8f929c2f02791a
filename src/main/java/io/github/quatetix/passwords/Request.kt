/*
 * Holds one serializable request: a required action plus optional fields with defaults, so input
 * may omit fields an action doesn't use.
 */
package io.github.quatetix.passwords

import kotlinx.serialization.Serializable

@Serializable
class Request(
    val action: String,
    val protocol: Int = 1,
    val passphrase: String = "",
    val confirmation: String = "",
    val entry: Login? = null,
    val id: String = "",
    val query: String = "",
    val trash: Boolean = false,
    val endpoint: String = "",
    val username: String = "",
    val transportPassword: String = "",
    val choice: String = "",
    val blob: String = "",
    val ids: List<String> = emptyList(),
    val expectedGeneration: Long = 0,
    val deleted: Boolean = true,
) {
    /**
     * Returns a fixed string, so the passphrase, transport password and other fields never appear
     * in string output.
     */
    override fun toString(): String = "Request(redacted)"
}

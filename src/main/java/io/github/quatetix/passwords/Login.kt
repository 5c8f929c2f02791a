package io.github.quatetix.passwords

import kotlinx.serialization.Serializable

/** A login entry. */
@Serializable
class Login(
    val id: String = "",
    val title: String = "",
    val username: String = "",
    val password: String = "",
    val url: String = "",
    val notes: String = "",
    val deleted: Boolean = false,
    val revision: String = "",
) {
    // Redacted: a Login carries the password, so its string form prints no field values.
    override fun toString(): String = "Login(redacted)"
}

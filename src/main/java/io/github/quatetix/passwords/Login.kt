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

// A title is required; the 256-character title leaves room for the " (other device)" suffix of a kept conflict.
fun validLogin(login: Login): Boolean = login.title.isNotBlank() && login.title.length <= 256 &&
    login.username.length <= 1024 && login.password.length <= 1024 && login.url.length <= 8192 && login.notes.length <= 65_536

/*
 * Serializable listing of one entry: id, title, username, url and deleted flag.
 */
package io.github.quatetix.passwords

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Summary(
    @SerialName("") val id: String,
    val title: String,
    val username: String,
    val url: String,
    val deleted: Boolean,
)

/*
 * Single serializable response type: every field has a default, and because the codec encodes
 * defaults, each reply carries all fields.
 */
package io.github.quatetix.passwords

import kotlinx.serialization.Serializable

@Serializable
class Reply(
    val protocol: Int = 1,
    val ok: Boolean = true,
    val category: String = "",
    val message: String = "",
    val exists: Boolean = false,
    val unlocked: Boolean = false,
    val generation: Long = 0,
    val blob: String = "",
    val entries: List<Summary> = emptyList(),
    val entry: Login? = null,
    val generated: String = "",
    val conflicts: Int = 0,
    val importReview: ImportReview? = null
) {
    /**
     * Hides every field from string output, such as logging.
     */
    override fun toString() = "Reply(redacted)"
}

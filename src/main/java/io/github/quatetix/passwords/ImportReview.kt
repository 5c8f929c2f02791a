package io.github.quatetix.passwords

import kotlinx.serialization.Serializable

/**
 * A counts-only import review: the number of added entries, duplicates, alternatives and
 * verification codes, plus the [token] that goes with it.
 */
@Serializable
class ImportReview(
    val token: String,
    val added: Int,
    val duplicates: Int,
    val alternatives: Int,
    val verificationCodes: Int,
) {
    /**
     * Prints no field values, so logging a review never exposes the token; only the class name
     * appears.
     */
    override fun toString(): String = "ImportReview(counts only)"
}

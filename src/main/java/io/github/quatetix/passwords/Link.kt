package io.github.quatetix.passwords

import kotlinx.serialization.Serializable

/** A link: its endpoint and base hash. */
@Serializable
internal class Link(val endpoint: String, val baseHash: String)

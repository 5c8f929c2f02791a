/*
 * Orders UUIDs by comparing their string forms instead of using UUID.compareTo.
 */
package io.github.quatetix.passwords

import java.util.UUID

import kotlin.comparisons.compareValues

class UuidStringComparator : Comparator<UUID> {
  override fun compare(first: UUID, second: UUID): Int = compareValues(first.toString(), second.toString())
}

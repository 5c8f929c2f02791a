package io.github.quatetix.passwords

import java.util.UUID

import kotlin.comparisons.compareValues

class VaultEngineMergeInlinedSortedByClosure : Comparator<UUID> {
  override fun compare(first: UUID, second: UUID): Int = compareValues(first.toString(), second.toString())
}

/*
 * Holds the beginning and ending offsets of each partition of one topic, with lookups and totals
 * computed lazily from that map.
 */
package io.alrelin.repository.models

import io.alrelin.kafka.models.KTopic

data class KTopicOffsets(
    val topic: KTopic,
    private val offsets: Map<KTopicPartition, Offsets>
) {
    fun hasOffsets(): Boolean = offsets.isNotEmpty()
    fun offsets(tp: KTopicPartition): Offsets? = offsets[tp]
    /**
     * Throws NoSuchElementException when tp has no entry, whereas offsets(tp) returns null.
     */
    fun max(tp: KTopicPartition): Long = offsets.getValue(tp).ending
    val sumEndings by lazy { offsets.values.sumOf { beginAndEnd -> beginAndEnd.ending } }

    /**
     * A partition counts as empty when its ending is zero or less, or its beginning has reached
     * its ending; for example, 5..5 is empty and 3..5 is not.
     */
    val emptyPartitions by lazy {
        offsets.entries.fold(listOf<KTopicPartition>()) { acc, (tp, beginAndEnd) ->
            when {
                beginAndEnd.ending > 0L -> if (beginAndEnd.beginning >= beginAndEnd.ending) acc + tp else acc
                else -> acc + tp
            }
        }
    }
}

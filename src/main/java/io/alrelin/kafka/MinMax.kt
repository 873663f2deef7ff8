/*
 * Pairs two offsets; count is max minus min, so 10..25 gives 15.
 */
package io.alrelin.kafka

data class MinMax(val min: Long, val max: Long) {
    val count: Long = max - min
}

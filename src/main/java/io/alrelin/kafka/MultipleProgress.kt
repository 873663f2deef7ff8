/*
 * Records the latest position per key and reports progress across the summed min..max span of all
 * keys.
 */
package io.alrelin.kafka

data class MultipleProgress<A>(val keys: Map<A, MinMax>) {
    private val progressPerPartition: MutableMap<A, Long> = keys.mapValues { 0L }.toMutableMap()
    private val max = keys.values.sumOf { it.max }
    private val min = keys.values.sumOf { it.min }
    private val count = max - min

    fun progress(key: A, current: Long): Double {
        // Unknown keys are ignored, but the combined figure is still returned.
        if (keys[key] != null) {
            progressPerPartition[key] = current
        }
        return globalProgress()
    }

    // Share of the combined min..max range already reached across all keys.
    private fun globalProgress(): Double {
        // Reduces to (sum of positions - min) / count: ranges 0..10 and 10..20 with positions 5
        // and 15 give (20-10)/20 = 0.5.
        return 1 -((1.0 * count - (progressPerPartition.values.sum() - min)) / count)
    }
}

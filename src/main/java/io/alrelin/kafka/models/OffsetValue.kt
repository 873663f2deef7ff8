/*
 * An offset that is still being fetched, could not be determined, or has a known value.
 */
package io.alrelin.kafka.models

sealed interface OffsetValue {
    object Loading : OffsetValue
    object Unknown : OffsetValue
    class Fixed(val value: Long) : OffsetValue
}

/*
 * Pairs one Long rate with the list of broker ids it applies to.
 */
package io.alrelin.kafka.partitions

data class ThrottleRate(val rate: Long, val brokers: List<Int>)

/*
 * Bundles String-keyed ThrottledReplicas with the ThrottleRate limits to apply.
 */
package io.alrelin.kafka.partitions

data class ReassignmentThrottleConfig(
    val throttledReplicas: Map<String, ThrottledReplicas>,
    val throttleLimits: ThrottleRate
)

/*
 * Holds two Int-keyed maps of Int lists: one for leader throttles, one for follower throttles.
 */
package io.alrelin.kafka.partitions

data class ThrottledReplicas(
    val leaderThrottles: Map<Int, List<Int>>,
    val followerThrottles: Map<Int, List<Int>>
)

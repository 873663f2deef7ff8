/*
 * Checks the partition reassignment helpers on fixed inputs without a broker: simulated
 * assignments, reassignment JSON round trips, the per-topic move map, the throttled-replica string
 * and the fallback service used when reassignment is unavailable. Tests share only the broker list
 * and partition below. Only the last test needs runBlocking, to collect flows.
 */
package io.alrelin.kafka.partitions

import arrow.core.Either
import io.alrelin.kafka.partitions.NoopReassignmentService.FeatureNotAvailableError
import io.alrelin.kafka.partitions.ReassignmentService.Companion.PartitionMove
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.apache.kafka.common.Node
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.TopicPartitionReplica
import org.apache.kafka.common.errors.InvalidPartitionsException
import org.apache.kafka.common.errors.InvalidReplicationFactorException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ReassignmentServiceTest {

    private val brokers = (1..5).map { Node(it, "localhost", 9090 + it) }
    private val tp = TopicPartition("orders", 0)

    @Test
    fun `round robin gives every partition distinct known brokers and spreads the leaders`() {
        // Three brokers, six partitions, factor 2: each partition needs two distinct ids from 1 to
        // 3, and the first replicas, taken as leaders, must cover all three.
        val assignment = ReassignmentService.simulateRoundRobin(brokers.take(3), 6, 2)

        assertEquals((0..5).toSet(), assignment.keys)
        assignment.values.forEach { assertTrue(it.size == 2 && it.toSet().size == 2 && (1..3).toList().containsAll(it)) }
        assertEquals(setOf(1, 2, 3), assignment.values.map { it.first() }.toSet())
    }

    @Test
    fun `less moves appends the brokers that follow the longest run, and refuses bad input`() {
        // Partition 0 on [2, 3] grown to four replicas keeps 2 and 3 and adds 4 and 5, the brokers
        // after 3 in the list.
        assertEquals(mapOf(0 to listOf(2, 3, 4, 5)), ReassignmentService.simulateLessMoves(brokers, mapOf(0 to listOf(2, 3)), 4))

        // Refusals cover no partitions at all, a factor of 0, a factor of 6 with only five
        // brokers, and broker 9, which is not among the nodes.
        assertThrows<InvalidPartitionsException> { ReassignmentService.simulateLessMoves(brokers, emptyMap(), 2) }
        assertThrows<InvalidReplicationFactorException> { ReassignmentService.simulateLessMoves(brokers, mapOf(0 to listOf(1)), 0) }
        assertThrows<InvalidReplicationFactorException> { ReassignmentService.simulateLessMoves(brokers, mapOf(0 to listOf(1)), 6) }
        assertThrows<IllegalArgumentException> { ReassignmentService.simulateLessMoves(brokers, mapOf(0 to listOf(9)), 2) }
    }

    @Test
    fun `a reassignment JSON parses into partitions and log dirs, and formats back`() {
        val (partitions, logDirs) = ReassignmentService.parseAndValidateAssignment("""{"version":1,"partitions":[
            {"topic":"orders","partition":0,"replicas":[1,2],"log_dirs":["/data/a","any"]},
            {"topic":"orders","partition":1,"replicas":[2,3]}]}""")

        // Only broker 1's "/data/a" becomes a log-dir entry; "any" and the partition without
        // log_dirs add none.
        assertEquals(listOf(tp to listOf(1, 2), TopicPartition("orders", 1) to listOf(2, 3)), partitions)
        assertEquals(mapOf(TopicPartitionReplica("orders", 0, 1) to "/data/a"), logDirs)
        // Formatting and then parsing again must return the same partitions in the same order;
        // only the partition half of the pair is compared.
        assertEquals(partitions, ReassignmentService.parseAndValidateAssignment(ReassignmentService.formatAsReassignmentJson(partitions)).first)
    }

    @Test
    fun `the move map gives each partition's current replicas as sources and its new brokers as destinations`() {
        val moves = ReassignmentService.buildReassignmentMoveMap(mapOf(tp to listOf(1, 2)), mapOf(tp to listOf(2, 3)))
        // Current [1, 2] to target [2, 3]: sources are the whole current list, and destinations
        // are only broker 3, the one not yet holding the partition.
        assertEquals(Either.Right(mapOf("orders" to mapOf(0 to PartitionMove(listOf(1, 2), listOf(3))))), moves)

        // A target with no current assignment gives Left instead of throwing.
        assertTrue(ReassignmentService.buildReassignmentMoveMap(emptyMap(), mapOf(tp to listOf(2, 3))).isLeft())
    }

    @Test
    fun `throttled replicas are written partition colon broker`() {
        // There is one partition:broker entry per replica, joined by commas; an empty map gives
        // null.
        assertEquals("0:1,0:2", ReassignmentService.stringifyThrottleReplicaConfig(mapOf(0 to listOf(1, 2))))
        assertNull(ReassignmentService.stringifyThrottleReplicaConfig(emptyMap()))
    }

    @Test
    fun `without a reassignment service queries fail and actions do nothing`() = runBlocking {
        assertEquals(Either.Left(FeatureNotAvailableError), NoopReassignmentService.listReassignment())
        assertEquals(Either.Left(FeatureNotAvailableError), NoopReassignmentService.fetchCurrentThrottleValue(listOf(1)))
        assertEquals(Either.Left(FeatureNotAvailableError), NoopReassignmentService.clearReassignmentThrottle(listOf("orders"), listOf(1)))
        assertEquals(emptyList<Any>(), NoopReassignmentService.reassignPartitions(mapOf(tp to listOf(1))).toList())
        assertEquals(emptyList<Any>(), NoopReassignmentService.cancelPartitionReassignment(listOf(tp)).toList())
    }
}

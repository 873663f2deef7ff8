/*
 * Declares the contract for starting, cancelling, listing and monitoring Kafka partition
 * reassignments and their replication throttles, with a companion of pure helpers built on Kafka's
 * Scala admin tools. The helpers turn Kotlin collections into Scala ones, call AdminUtils or
 * ReassignPartitionsCommand, and turn the results back into Kotlin maps and lists with broker ids
 * cast to Int. Two helpers simulate replica placement for a change in replication factor. The
 * others parse or produce reassignment JSON, or compute per-topic move maps wrapped in Either.
 */
package io.alrelin.kafka.partitions

import arrow.core.Either
import io.alrelin.interop.asKotlin
import io.alrelin.interop.asScala
import io.alrelin.interop.asScalaMutable
import io.alrelin.interop.asScalaSeqMutable
import io.alrelin.kafka.models.ReassignmentStatus
import kafka.admin.AdminUtils
import kafka.admin.BrokerMetadata
import kafka.admin.ReassignPartitionsCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import org.apache.kafka.clients.admin.PartitionReassignment
import org.apache.kafka.common.Node
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.TopicPartitionReplica
import org.apache.kafka.common.errors.InvalidPartitionsException
import org.apache.kafka.common.errors.InvalidReplicationFactorException
import scala.Option

/**
 * Implementations are also coroutine scopes, and every operation is a suspend function that
 * returns either a Flow of per-partition status pairs or an Either that carries the failure.
 */
interface ReassignmentService : CoroutineScope {

    /**
     * Start partition reassignment for the given partitions
     */
    suspend fun reassignPartitions(assignment: Map<TopicPartition, List<Int>>): Flow<Pair<TopicPartition, ReassignmentStatus>>

    /**
     * Cancel partition reassignment for the given partitions
     */
    suspend fun cancelPartitionReassignment(partitions: List<TopicPartition>): Flow<Pair<TopicPartition, ReassignmentStatus>>

    /**
     * List the partition reassignemnts in progress (returns a map of TopicPartition to replicas being reassigned)
     */
    suspend fun listReassignment(): Either<Throwable, Map<TopicPartition, List<Int>>>

    /**
     * Monitor the reassignment status of the given partitions
     */
    suspend fun reassignmentStatusFlow(assignments: Map<TopicPartition, List<Int>>): Flow<Pair<TopicPartition, ReassignmentStatus>>

    /**
     * Apply the given throttle configuration
     */
    suspend fun applyReassignmentThrottle(config: ReassignmentThrottleConfig): Either<Throwable, Unit>

    /**
     * Remove any existing throttle configuration
     */
    suspend fun clearReassignmentThrottle(topics: List<String>, brokers: List<Int>): Either<Throwable, Unit>

    /**
     * Fetch the currently defined throttle values for the given brokers
     */
    suspend fun fetchCurrentThrottleValue(brokers: List<Int>): Either<Throwable, Map<Int, Long>>

    /**
     * These helpers use no instance state, so they can be called without an implementation.
     */
    companion object {

        // Flattens each partition's broker list into "partition:broker" entries joined by commas,
        // so {0:[1,2]} gives "0:1,0:2". An empty map gives null rather than an empty string.
        fun stringifyThrottleReplicaConfig(conf: Map<Int, List<Int>>): String? =
            if (conf.isEmpty()) null
            else conf.flatMap { (partition, brokers) -> brokers.map { "$partition:$it" } }.joinToString(",")

        /**
         * Replica assignment Kafka's AdminUtils would produce for the given brokers
         */
        fun simulateRoundRobin(brokers: List<Node>, nPartitions: Int, rf: Int): Map<Int, List<Int>> {
            // Each node becomes BrokerMetadata, and a null rack becomes None through Option.apply.
            val brokerMetadata = brokers.map {
                BrokerMetadata.apply(it.id(), Option.apply(it.rack()))
            }.asScala()

            // The result is keyed by partition id, with each value holding that partition's
            // replica broker ids.
            return (AdminUtils
                .assignReplicasToBrokers(brokerMetadata, nPartitions, rf, -1, -1) as scala.collection.Map<Int, scala.collection.Seq<Int>>)
                .asKotlin()
                .mapValues { it.value.asKotlin() }
        }

        /**
         * Extends each partition's replicas up to the new replication factor, taking the added brokers
         * after the longest run of consecutive existing replicas
         */
        fun simulateLessMoves(brokers: List<Node>, currentAssignment: Map<Int, List<Int>>, newReplicationFactor: Int): Map<Int, List<Int>> {
            // The three checks run before any placement, so bad input fails fast with Kafka's own
            // exception types.
            if (currentAssignment.isEmpty()) {
                throw InvalidPartitionsException("Number of partitions must be larger than 0.")
            }

            if (newReplicationFactor <= 0) {
                throw InvalidReplicationFactorException("Replication factor must be larger than 0.")
            }

            if (newReplicationFactor > brokers.size) {
                throw InvalidReplicationFactorException("Replication factor: $newReplicationFactor larger than available brokers: ${brokers.size}.")
            }

            // Maps each broker id to its position in the brokers list, and the rotation below is
            // worked out in these positions.
            val inverseMap = brokers.mapIndexed { index, node -> node.id() to index }.toMap()

            return currentAssignment.mapValues {
                val replicas = it.value
                // Throws if a current replica is not among the given brokers.
                val sortedReplicas = replicas.map { replica -> inverseMap[replica] ?: throw IllegalArgumentException("Unknown broker id: $replica") }.sorted()
                // The sorted positions are doubled so that a run which wraps past the last broker
                // is still counted. Each scan state holds the position expected next and the
                // length of the current run. The scan always has its initial element, so the !!
                // cannot fail.
                val rotation = (sortedReplicas + sortedReplicas)
                    .scan(-1 to 0) { (lastIndex, seqLength), brokerIndex ->
                        val nextBroker = (brokerIndex + 1) % brokers.size
                        // With brokers [1,2,3,4] and replicas [2,3], the positions [1,2,1,2] give
                        // states (2,1),(3,2),(2,1),(3,2). maxByOrNull keeps the first (3,2), so
                        // the offset is 3.
                        val sameConsecutiveReplica = lastIndex == brokerIndex
                        nextBroker to if (sameConsecutiveReplica) seqLength + 1 else 1
                    }
                    .maxByOrNull { state -> state.second }!!
                val rotationOffset = rotation.first
                // Lists broker ids starting just after the longest run and wrapping around. In the
                // example above this gives [4,1,2,3].
                val brokersRotated = brokers.slice((rotationOffset until brokers.size) + (0 until rotationOffset)).map { node -> node.id() }
                // Existing replicas are skipped, so for replication factor 3 the example adds [4].
                // A factor equal to the current count adds nothing, and a smaller factor makes
                // take throw on the negative count.
                val addedReplicas = brokersRotated.filter { id -> !replicas.contains(id) }
                    .take(newReplicationFactor - replicas.size)

                // Existing replicas keep their order, and the new ones are appended.
                replicas + addedReplicas
            }
        }

        fun parseAndValidateAssignment(json: String): Pair<List<Pair<TopicPartition, List<Int>>>, Map<TopicPartitionReplica, String>> {
            // Kafka parses the JSON into a Scala tuple of partition reassignments and log-dir
            // targets per replica.
            val (scalaPartitionsReassignment, scalaLogDirsReassignment) = ReassignPartitionsCommand.parsePartitionReassignmentData(json).asKotlin()
            val partitionsReassignment = scalaPartitionsReassignment.asKotlin()
                .map { t ->
                    with(t.asKotlin()) {
                        // Replica ids come back untyped from Scala, so each one is cast to Int.
                        first to second.asKotlin().map { it as Int }
                    }
                }

            val logDirsReassignment = scalaLogDirsReassignment.asKotlin()

            return partitionsReassignment to logDirsReassignment
        }

        fun formatAsReassignmentJson(
            reassignment: List<Pair<TopicPartition, List<Int>>>
        ): String {
            // If a partition appears more than once, associate keeps its last list.
            val scalaPartitionsReassignment = reassignment
                .associate { (partition, nodeIds) ->
                    partition to nodeIds.asScalaSeqMutable()
                }
                .asScalaMutable()

            // An empty log-dir map is passed, so the JSON only describes broker placement.
            return ReassignPartitionsCommand.formatAsReassignmentJson(
                scalaPartitionsReassignment as scala.collection.Map<TopicPartition, scala.collection.Seq<Any>>,
                mapOf<TopicPartitionReplica, String>().asScala()
            )
        }

        // Holds the broker ids a partition moves off (source) and onto (destinations).
        data class PartitionMove(
            val source: List<Int>,
            val destinations: List<Int>
        )

        fun buildReassignmentMoveMap(
            currentPartitions: Map<TopicPartition, List<Int>>,
            reassignments: Map<TopicPartition, List<Int>>
        ): Either<Throwable, Map<String, Map<Int, PartitionMove>>> {
            /**
             * Either.catch turns any exception from the conversions, the Kafka call or the casts
             * into a Left.
             */
            return Either.catch {
                // Passed as the in-progress reassignments, so the move map does not take any
                // ongoing reassignment into account.
                val emptyScalaMap = mapOf<TopicPartition, PartitionReassignment>().asScala()

                val reassignmentsScala = reassignments
                    .mapValues { partition -> partition.value.asScala<Any>() }
                    .asScala()

                val currentScala = currentPartitions
                    .mapValues { partition -> partition.value.asScala<Any>() }
                    .asScala()

                val proposed = ReassignPartitionsCommand.calculateProposedMoveMap(
                    emptyScalaMap,
                    reassignmentsScala,
                    currentScala
                )

                // The outer key is the topic name and the inner key is the partition number. Each
                // Scala PartitionMove is copied into the Kotlin data class.
                proposed.asKotlin().mapValues { moveMap ->
                    moveMap.value.asKotlin().entries.associate { (partitionNum, partitionMove) ->
                        val move = partitionMove as ReassignPartitionsCommand.PartitionMove

                        partitionNum as Int to PartitionMove(
                            move.sources().asKotlin().map { it as Int },
                            move.destinations().asKotlin().map { it as Int },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Implements ReassignmentService without doing any real work. Each Flow-returning method gives an
 * empty flow that completes at once without emitting. Each Either-returning method gives a Left
 * holding the same FeatureNotAvailableError. Callers therefore see no events for reassign, cancel
 * and status requests, and an error for listing and for every throttle call. No argument passed in
 * is read.
 */
package io.alrelin.kafka.partitions

import arrow.core.Either
import arrow.core.Either.Left
import io.alrelin.kafka.models.ReassignmentStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.apache.kafka.common.TopicPartition

/**
 * The scope runs on Dispatchers.IO, but no method here launches work into it.
 */
object NoopReassignmentService : ReassignmentService,
    CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * One shared instance; its message says the feature needs Zookeeper or a newer Kafka.
     */
    object FeatureNotAvailableError : Throwable(
        "You must either configure Zookeeper or have a more recent version of Kafka to use the reassignment feature !"
    )

    override suspend fun reassignPartitions(
        assignment: Map<TopicPartition, List<Int>>
    ): Flow<Pair<TopicPartition, ReassignmentStatus>> = emptyFlow()

    override suspend fun cancelPartitionReassignment(
        partitions: List<TopicPartition>
    ): Flow<Pair<TopicPartition, ReassignmentStatus>> = emptyFlow()

    override suspend fun listReassignment(): Either<Throwable, Map<TopicPartition, List<Int>>> =
        Left(FeatureNotAvailableError)

    override suspend fun reassignmentStatusFlow(
        assignments: Map<TopicPartition, List<Int>>
    ) = emptyFlow<Pair<TopicPartition, ReassignmentStatus>>()

    override suspend fun applyReassignmentThrottle(config: ReassignmentThrottleConfig): Either<Throwable, Unit> =
        Left(FeatureNotAvailableError)

    override suspend fun clearReassignmentThrottle(
        topics: List<String>,
        brokers: List<Int>
    ): Either<Throwable, Unit> = Left(FeatureNotAvailableError)

    override suspend fun fetchCurrentThrottleValue(brokers: List<Int>): Either<Throwable, Map<Int, Long>> =
        Left(FeatureNotAvailableError)
}

/*
 * Resets a Kafka Streams application by waiting for its consumer group to die, then handling
 * input, intermediate and internal topics in that order. reset drives the sequence and reports
 * progress as KafkaStreamsResetStage values sent on the caller's channel. Three private helpers
 * each turn one topic category into an End or Error stage by folding the admin call's result. A
 * failure on input or intermediate topics closes the channel and skips the later steps.
 */
package io.alrelin.kstreams

import io.alrelin.kafka.admin.Dead
import io.alrelin.kafka.admin.ErrorWhileWaiting
import io.alrelin.kafka.admin.KafkaAdminSafe
import io.alrelin.kafka.admin.StillNotDead
import io.alrelin.kafka.models.KConsumerGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach
import org.slf4j.LoggerFactory

class KafkaStreamsResetService(
    val admin: KafkaAdminSafe
) : CoroutineScope by CoroutineScope(Dispatchers.Main) {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Suspends until every stage is sent, so the caller must keep draining the channel. reset
     * closes the channel whenever it returns, on both the early-stop and the normal paths.
     */
    suspend fun reset(request: KafkaStreamsResetRequest,
                      channel: SendChannel<KafkaStreamsResetStage>) {

        // First, wait for the consumer group to die
        val consumerGroup = KConsumerGroup(request.applicationId.name)
        logger.info("Waiting for the consumer group $consumerGroup to die...")
        channel.send(StartConsumerGroupDownCheck)
        // consumeEach forwards each wait status until the admin's stream closes. An
        // ErrorWhileWaiting is reported but does not stop the topic steps that follow.
        admin.waitForConsumerGroupToDie(consumerGroup).consumeEach {
            val msg = when (it) {
                StillNotDead -> WaitingConsumerGroupDownCheck
                Dead -> EndConsumerGroupDownCheck
                is ErrorWhileWaiting -> ErrorWaitingConsumerGroupDownCheck(it.ex)
            }

            channel.send(msg)
        }

        logger.info("${request.topicsIn.size} input topic(s) to reset")
        channel.send(StartInputTopicsReset)
        val inputStage = handleInputTopics(request, consumerGroup)
        channel.send(inputStage)
        // Stopping here leaves intermediate and internal topics untouched once input offsets fail
        // to reset.
        if (inputStage is ErrorInputTopicsReset) {
            channel.close()
            return
        }

        logger.info("${request.topicsIntermediate.size} intermediate topic(s) to reset")
        channel.send(StartIntermediateTopicsReset)
        val intermediateStage = handleIntermediateTopics(request, consumerGroup)
        channel.send(intermediateStage)
        if (intermediateStage is ErrorIntermediateTopicsReset) {
            channel.close()
            return
        }

        logger.info("${request.topicsInternal.size} internal topic(s) to remove")
        channel.send(StartInternalTopicsReset)
        val internalStage = handleInternalTopics(request)
        // The internal stage is the last step, so it is sent whether it is End or Error, with no
        // early return.
        channel.send(internalStage)

        channel.close()
    }

    private suspend fun handleInternalTopics(request: KafkaStreamsResetRequest): KafkaStreamsResetStage {
        // An empty topic list yields End without calling the admin.
        if (request.topicsInternal.isEmpty()) {
            return EndInternalTopicsReset
        }

        // The when has a single branch, but as an expression it must cover every enum value, so
        // adding a strategy forces a new branch.
        val res = when (request.internalTopicStrategy) {
            KafkaStreamsResetRequest.InternalTopicStrategy.DeleteTopic
            -> admin.removeTopics(request.topicsInternal)
        }

        // The first lambda wraps its value in the Error stage. The second discards its value and
        // yields End.
        return res.fold(
            { ErrorInternalTopicsReset(it) },
            { EndInternalTopicsReset }
        )
    }

    private suspend fun handleIntermediateTopics(request: KafkaStreamsResetRequest,
                                                 consumerGroup: KConsumerGroup): KafkaStreamsResetStage {
        if (request.topicsIntermediate.isEmpty()) {
            return EndIntermediateTopicsReset
        }

        // ToTheEnd moves the group's offsets on these topics to their end, while DeleteTopic
        // removes the topics instead.
        val res = when (request.intermediateTopicStrategy) {
            KafkaStreamsResetRequest.IntermediateTopicStrategy.ToTheEnd
            -> admin.offsetsToTheEnd(consumerGroup, request.topicsIntermediate)
            KafkaStreamsResetRequest.IntermediateTopicStrategy.DeleteTopic
            -> admin.removeTopics(request.topicsIntermediate)
        }

        return res.fold(
            { ErrorIntermediateTopicsReset(it) },
            { EndIntermediateTopicsReset }
        )
    }

    private suspend fun handleInputTopics(request: KafkaStreamsResetRequest,
                                          consumerGroup: KConsumerGroup): KafkaStreamsResetStage {
        if (request.topicsIn.isEmpty()) {
            return EndInputTopicsReset
        }

        val res = when (request.inputTopicStrategy) {
            KafkaStreamsResetRequest.InputTopicStrategy.ToTheBeginning
            -> admin.offsetsToTheBeginning(consumerGroup, request.topicsIn)
        }

        return res.fold(
            { ErrorInputTopicsReset(it) },
            { EndInputTopicsReset }
        )
    }
}

/*
 * Immutable reset description holding an application id, topics grouped as input, intermediate,
 * output and internal, and a strategy for each group except output. Each strategy enum lists the
 * choices allowed for its group.
 */
package io.alrelin.kstreams

import io.alrelin.kafka.models.KTopic

data class KafkaStreamsResetRequest(
    val applicationId: ApplicationId,
    val topicsIn: List<KTopic>,
    val topicsIntermediate: List<KTopic>,
    val topicsOut: List<KTopic>,
    val topicsInternal: List<KTopic>,
    val inputTopicStrategy: InputTopicStrategy,
    val intermediateTopicStrategy: IntermediateTopicStrategy,
    val internalTopicStrategy: InternalTopicStrategy,
) {
    enum class InputTopicStrategy {
        ToTheBeginning
    }

    enum class IntermediateTopicStrategy {
        ToTheEnd, DeleteTopic
    }

    enum class InternalTopicStrategy {
        DeleteTopic
    }
}

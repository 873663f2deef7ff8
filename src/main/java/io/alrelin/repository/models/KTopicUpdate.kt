/*
 * Pairs a topic with its last write as one kind of KUpdate.
 */
package io.alrelin.repository.models

import io.alrelin.kafka.models.KTopic

data class KTopicUpdate(
    val topic: KTopic,
    val topicLastWrite: TopicLastWrite
) : KUpdate

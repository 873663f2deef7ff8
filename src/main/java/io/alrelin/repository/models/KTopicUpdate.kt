package io.alrelin.repository.models

import io.alrelin.kafka.models.KTopic

/**
 * Private constructor, so only code inside this class can build an instance.
 */
data class KTopicUpdate private constructor(
    val topic: KTopic,
    val topicLastWrite: TopicLastWrite
) : KUpdate

package io.alrelin.analytics.domain

/**
 * Inline wrapper over the name of the cluster's provider.
 */
@JvmInline
value class KafkaClusterProvider(val value: String)

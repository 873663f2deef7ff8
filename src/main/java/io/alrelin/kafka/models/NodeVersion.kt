package io.alrelin.kafka.models

/**
 * The version of a broker node.
 */
sealed interface NodeVersion {
    /**
     * Text shown for the broker version; Kafka versions are reduced to major.minor.x, Redpanda
     * ones kept as given.
     */
    val version: String
}

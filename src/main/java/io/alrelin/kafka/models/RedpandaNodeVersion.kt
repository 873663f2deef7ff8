package io.alrelin.kafka.models

/**
 * The version of the Redpanda node.
 */
class RedpandaNodeVersion(override val version: String) : NodeVersion {
    companion object {
        fun of(version: String): NodeVersion {
            // The version string is kept unchanged, unlike KafkaNodeVersion.of.
            return RedpandaNodeVersion(version)
        }
    }
}

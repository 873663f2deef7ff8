/*
 * Holds a Kafka broker version reduced to major.minor, with the patch part replaced by x.
 */
package io.alrelin.kafka.models

/**
 * The version of the Kafka node.
 */
class KafkaNodeVersion(override val version: String) : NodeVersion {
    companion object {
        fun of(version: String): NodeVersion {
            // For example, 3.6.1 becomes 3.6.x. A string with fewer than three dot-separated parts
            // throws here.
            val (major, minor, _) = version.split(".")
            return KafkaNodeVersion("$major.$minor.x")
        }
    }
}

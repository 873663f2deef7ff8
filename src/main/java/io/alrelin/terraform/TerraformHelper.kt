/*
 * Builds Terraform source for a Kafka topic resource by filling a text template with the given
 * arguments.
 */
package io.alrelin.terraform

object TerraformHelper {
    fun fromTopic(name: String, replicationFactor: Int, partitions: Int, config: Map<String, String>): String {
        // Each config entry becomes one quoted key-value line, and an empty map leaves an empty
        // config block.
        return """
      resource "kafka_topic" "${name}" {
          name = "${name}"
          replication_factor = ${replicationFactor}
          partitions = ${partitions}
          config = {
              ${config.entries.joinToString("\n\t\t\t\t") { "\"${it.key}\" = \"${it.value}\"" }}
          }
      }
    """.trimIndent()
    }
}

/*
 * Kinds of cluster; from() picks REDPANDA only for a RedpandaNodeVersion and KAFKA for any other.
 */
package io.alrelin.kafka.models

enum class ClusterType {
  KAFKA, REDPANDA;

  companion object {
    fun from(nodeVersion: NodeVersion) = when(nodeVersion) {
      is RedpandaNodeVersion -> REDPANDA
      else -> KAFKA
    }
  }
}

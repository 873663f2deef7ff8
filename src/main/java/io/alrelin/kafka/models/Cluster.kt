/*
 * Immutable record of one cluster: its id, type, version, node count and provider.
 */
package io.alrelin.kafka.models

import io.alrelin.analytics.domain.KafkaClusterProvider

data class Cluster(
  val id: ClusterId,
  val type: ClusterType,
  val version: ClusterVersion,
  val nodeCount: Int,
  val provider: KafkaClusterProvider
)

/*
 * Inline wrapper that keeps a cluster version string apart from plain strings.
 */
package io.alrelin.kafka.models

@JvmInline
value class ClusterVersion(val value: String)

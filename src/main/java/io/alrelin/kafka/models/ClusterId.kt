/*
 * Inline wrapper that keeps a cluster id string apart from plain strings.
 */
package io.alrelin.kafka.models

@JvmInline
value class ClusterId(val value: String)

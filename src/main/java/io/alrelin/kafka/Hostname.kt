/*
 * Wraps a hostname string in an inline value class.
 */
package io.alrelin.kafka

@JvmInline
value class Hostname(val hostname: String)

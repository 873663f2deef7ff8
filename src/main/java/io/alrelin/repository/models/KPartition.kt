/*
 * Gives a partition number its own type, compiled to a plain Int where possible.
 */
package io.alrelin.repository.models

@JvmInline
value class KPartition(val partition: Int)

/*
 * Gives a beginning offset its own type, compiled to a plain Long where possible.
 */
package io.alrelin.repository.models

@JvmInline
value class BeginningOffset(val beginning: Long)

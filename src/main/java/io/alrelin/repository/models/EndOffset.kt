/*
 * Gives an ending offset its own type, compiled to a plain Long where possible.
 */
package io.alrelin.repository.models

@JvmInline
value class EndOffset(val ending: Long)

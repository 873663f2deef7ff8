/*
 * Beginning and ending offsets of one partition as plain Longs.
 */
package io.alrelin.repository.models

data class Offsets(val beginning: Long, val ending: Long)

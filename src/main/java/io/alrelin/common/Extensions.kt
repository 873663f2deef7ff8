package io.alrelin.common

import org.apache.kafka.common.errors.ClusterAuthorizationException
import java.io.StringReader
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Optional
import java.util.Properties

/**
 * Trims each line so indented text loads as properties without leading whitespace in keys.
 */
fun String.trimLines() = split("\n").map(String::trim).joinToString("\n")

fun String.toProperties(): Properties {
    return StringReader(trimLines()).use { Properties().apply { load(it) } }
}

fun <T> Optional<T>.asNullable() = if (isPresent) get() else null

/**
 * Checks the exception and one level of cause only; deeper wrapping is not detected.
 */
fun Throwable.notAuthorized(): Boolean {
    return this is ClusterAuthorizationException ||
            this.cause is ClusterAuthorizationException
}

/**
 * Milliseconds since the epoch of this local time in the system's zone. Times beyond half the Long
 * range of milliseconds, such as LocalDateTime.MIN, are clamped there, so that differences with the
 * current time neither throw nor overflow.
 */
fun LocalDateTime.epochMillis(): Long =
    atZone(ZoneId.systemDefault()).toEpochSecond().coerceIn(-MAX_EPOCH_SECONDS, MAX_EPOCH_SECONDS) * 1000 + nano / 1_000_000

private const val MAX_EPOCH_SECONDS = Long.MAX_VALUE / 2000

fun max(a: LocalDateTime, b: LocalDateTime): LocalDateTime = if (a.isAfter(b)) a else b

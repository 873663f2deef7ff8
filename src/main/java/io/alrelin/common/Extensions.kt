package io.alrelin.common

import org.apache.kafka.common.errors.ClusterAuthorizationException
import java.io.StringReader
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

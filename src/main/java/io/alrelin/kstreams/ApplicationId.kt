/*
 * Wraps an application id string in its own distinct inline type.
 */
package io.alrelin.kstreams

@JvmInline
value class ApplicationId(val name: String)

/*
 * A single shared NodeVersion whose version is always the fixed text "n/a".
 */
package io.alrelin.kafka.models

object UnknownNodeVersion : NodeVersion {
    override val version: String = "n/a"
}

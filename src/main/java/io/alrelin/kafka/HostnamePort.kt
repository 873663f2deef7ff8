/*
 * Holds a host and port, printed as "hostname:port".
 */
package io.alrelin.kafka

data class HostnamePort(val hostname: String, val port: Int) {
    override fun toString(): String = "$hostname:$port"
}

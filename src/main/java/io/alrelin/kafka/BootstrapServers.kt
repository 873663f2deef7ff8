/*
 * Reads comma-separated bootstrap server strings: it pulls the host, or the host and port, from
 * the first entry, which may have a scheme prefix, and checks that every entry carries a port.
 */
package io.alrelin.kafka

object BootstrapServers {
    fun firstHostnamePort(s: String): HostnamePort? {
        val firstHostPort = s.trim().split(",").first().trim()
        return Regex("(?:[a-zA-Z]+://)?(?<hostname>[^:]+)(?<port>:[0-9]+)").find(firstHostPort)
            ?.let { HostnamePort(it.groups["hostname"]!!.value, it.groups["port"]!!.value.drop(1).toInt()) }
    }

    fun firstHostname(s: String): Hostname {
        val firstHostPort = s.trim().split(",").first().trim()
        return Regex("(?:[a-zA-Z]+://)?(?<hostname>[^:]+)(?::[0-9]+)?").find(firstHostPort)
            ?.let { Hostname(it.groups["hostname"]!!.value) }
                ?: Hostname(firstHostPort)
    }

    fun isValid(s: String) =
        s.trim().split(",").all {
            Regex("([a-zA-Z]+://)?.+:[0-9]+(?:/.+)?").matches(it.trim())
        }
}

/*
 * Tests ApiVersionFinder against the shared test broker's real ApiVersions answer and against
 * built answers. The real answer is fetched over a raw socket, while built answers come from
 * triples of API key and version range, one of them taken from the Redpanda table in the test
 * resources. Together they cover the Kafka, Redpanda and unknown outcomes and the hasApis bounds
 * without needing a Redpanda node.
 */
package io.alrelin.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import io.alrelin.TestBroker
import io.alrelin.kafka.ApiVersionFinder.HasApiRequest
import io.alrelin.kafka.models.ClusterType
import io.alrelin.kafka.models.KafkaNodeVersion
import io.alrelin.kafka.models.RedpandaNodeVersion
import io.alrelin.kafka.models.UnknownNodeVersion
import org.apache.kafka.common.message.ApiVersionsResponseData
import org.apache.kafka.common.message.ApiVersionsResponseData.ApiVersion
import org.apache.kafka.common.protocol.ApiKeys
import org.apache.kafka.common.requests.AbstractResponse
import org.apache.kafka.common.requests.ApiVersionsRequest
import org.apache.kafka.common.requests.ApiVersionsResponse
import org.apache.kafka.common.requests.RequestHeader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer

class ApiVersionFinderTest {

    /** The ApiVersions answer of the test broker, read off its socket. */
    private fun brokerAnswer(): ApiVersionsResponse {
        // Version 3 of the request with correlation id 1; parsing needs this same header to pick
        // the response version.
        val header = RequestHeader(ApiKeys.API_VERSIONS, 3, "api-versions-test", 1)
        val request = ApiVersionsRequest.Builder().build(3).serializeWithHeader(header)
        // !! fails the test if the first server has no port.
        val (host, port) = BootstrapServers.firstHostnamePort(TestBroker.properties.getProperty("bootstrap.servers"))!!
        Socket(host, port).use { socket ->
            DataOutputStream(socket.getOutputStream()).run {
                // Kafka frames each message with a four-byte length ahead of the header and body.
                writeInt(request.remaining())
                // The bytes written are exactly the remaining bytes counted in the length above.
                write(ByteArray(request.remaining()).also { request.get(it) })
            }
            val input = DataInputStream(socket.getInputStream())
            // The answer comes back the same way, a four-byte size followed by that many bytes.
            val answer = ByteArray(input.readInt()).also { input.readFully(it) }
            return AbstractResponse.parseResponse(ByteBuffer.wrap(answer), header) as ApiVersionsResponse
        }
    }

    /**
     * Builds an answer listing each API key with its min and max version, as a broker would.
     */
    private fun answer(vararg apis: Triple<ApiKeys, Int, Int>) = ApiVersionsResponse(ApiVersionsResponseData().setApiKeys(
        ApiVersionsResponseData.ApiVersionCollection(apis.map { (key, min, max) ->
            ApiVersion().setApiKey(key.id).setMinVersion(min.toShort()).setMaxVersion(max.toShort())
        }.iterator())
    ))

    @Test
    fun `a Kafka 3_5 broker's real answer is told as Kafka 3_5`() {
        val version = ApiVersionFinder.findVersion(brokerAnswer())

        assertInstanceOf(KafkaNodeVersion::class.java, version)
        // Versions are matched by release line, so the 3.5.2 test broker reads as 3.5.x.
        assertEquals("3.5.x", version.version)
        assertEquals(ClusterType.KAFKA, ClusterType.from(version))
    }

    @Test
    fun `an answer from the Redpanda table is told as Redpanda, and one that matches no table as unknown`() {
        // The 23.2.9 entry maps each API name to its min and max versions.
        val table = ObjectMapper().readTree(javaClass.getResource("/redpanda_api_versions.json"))["23.2.9"]
        val redpanda = answer(*table.fields().asSequence().map { (key, minMax) ->
            Triple(ApiKeys.valueOf(key), minMax["min"].asInt(), minMax["max"].asInt())
        }.toList().toTypedArray())
        val version = ApiVersionFinder.findVersion(redpanda)

        assertInstanceOf(RedpandaNodeVersion::class.java, version)
        assertEquals("23.2.9", version.version)
        assertEquals(ClusterType.REDPANDA, ClusterType.from(version))
        // A lone PRODUCE 0 to 0 matches no table and yields the shared UnknownNodeVersion object.
        assertSame(UnknownNodeVersion, ApiVersionFinder.findVersion(answer(Triple(ApiKeys.PRODUCE, 0, 0))))
    }

    @Test
    fun `hasApis holds only when every requested API meets its bounds`() {
        // PRODUCE covers 0 to 9 and FETCH covers 4 to 13.
        val apis = answer(Triple(ApiKeys.PRODUCE, 0, 9), Triple(ApiKeys.FETCH, 4, 13)).data().apiKeys()

        // Both requests fit the answer: PRODUCE 0 and 9 match it exactly, and FETCH asks only for
        // 4, its lowest version.
        assertTrue(ApiVersionFinder.hasApis(setOf(HasApiRequest(ApiKeys.PRODUCE, 0, 9), HasApiRequest(ApiKeys.FETCH, 4)), apis))
        // METADATA is absent from the answer, so the set fails even though PRODUCE alone would
        // hold.
        assertFalse(ApiVersionFinder.hasApis(setOf(HasApiRequest(ApiKeys.PRODUCE), HasApiRequest(ApiKeys.METADATA)), apis))
        // FETCH tops out at 13, below the required 14.
        assertFalse(ApiVersionFinder.hasApis(setOf(HasApiRequest(ApiKeys.FETCH, maxGreaterOrEqualThan = 14)), apis))
    }
}

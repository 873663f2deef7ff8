/*
 * Works out which broker product and release sent an ApiVersions response by comparing its
 * advertised API version ranges with tables read from two bundled JSON resources, one for Kafka
 * and one for Redpanda. findVersion collects the response entries for each ApiKeys value. It then
 * tries each table in turn, looking first for a version whose listed APIs all match exactly and
 * otherwise for one whose ranges the broker meets or exceeds; that second kind of label gets a "+"
 * prefix. The first table that yields a label builds the result through its paired factory, or
 * UnknownNodeVersion comes back. hasApis separately checks required APIs against lower bounds.
 */
package io.alrelin.kafka

import arrow.core.nonFatalOrThrow
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.alrelin.kafka.models.KafkaNodeVersion
import io.alrelin.kafka.models.NodeVersion
import io.alrelin.kafka.models.RedpandaNodeVersion
import io.alrelin.kafka.models.UnknownNodeVersion
import kotlin.reflect.KFunction1
import org.apache.kafka.common.message.ApiVersionsResponseData
import org.apache.kafka.common.protocol.ApiKeys
import org.apache.kafka.common.requests.ApiVersionsResponse
import org.slf4j.LoggerFactory

object ApiVersionFinder {
    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Read once when the object initializes; if the resource is absent, the !! throws and
     * initialization fails.
     */
    private val kafkaApiVersions =
        this::class.java.getResource("/api_versions.json")!!.readBytes().toString(Charsets.UTF_8)
    private val kafkaJson = ObjectMapper().readTree(kafkaApiVersions) as ObjectNode

    private val redpandaApiVersions =
        this::class.java.getResource("/redpanda_api_versions.json")!!.readBytes().toString(Charsets.UTF_8)
    private val redpandaJson = ObjectMapper().readTree(redpandaApiVersions) as ObjectNode

    /**
     * The list order decides precedence: a response that matches both tables is reported as Kafka.
     */
    private val jsons: List<Pair<KFunction1<String, NodeVersion>, ObjectNode>> = listOf(
        KafkaNodeVersion::of to kafkaJson,
        RedpandaNodeVersion::of to redpandaJson
    )

    /**
     * With both bounds left at 0, a request only needs the key to be advertised.
     */
    data class HasApiRequest(val apiKey: ApiKeys, val minGreaterOrEqualThan: Short = 0, val maxGreaterOrEqualThan: Short = 0)
    fun hasApis(apis: Set<HasApiRequest>, apiKeys: ApiVersionsResponseData.ApiVersionCollection): Boolean {
        // Every request must be met, so an empty set returns true.
        return apis.all { a ->
            val found = apiKeys.find(a.apiKey.id)
            found != null && found.minVersion() >= a.minGreaterOrEqualThan && found.maxVersion() >= a.maxGreaterOrEqualThan
        }
    }

    fun findVersion(response: ApiVersionsResponse): NodeVersion {
        /*
            We iterate over all apis in the response and try to find them within our API versions files.
            If we don't find all of them with exactly matching versions, we fall back to versions that are
            equal or greater. If the json files get outdated, this may return incorrect broker versions.
         */
        val metadata = ApiKeys.values().mapNotNull {
            // mapNotNull drops the keys that the broker does not advertise.
            response.apiVersion(it.id)
        }

        for (p in jsons) {
            val version =
                findAllApisEqual(metadata, p.second) ?: findAllApisEqualOrGreater(metadata, p.second)
            if (version != null) {
                return p.first(version)
            }
        }
        return UnknownNodeVersion
    }

    private fun findAllApisEqualOrGreater(
        metadata: List<ApiVersionsResponseData.ApiVersion>,
        json: ObjectNode
    ): String? {
        var version: String? = null
        json.fields().forEach { (v, apis) ->
            if (areAllApisEqualOrGreater(apis as ObjectNode, metadata)) {
                // Each match overwrites the last, so the last matching version in JSON field order
                // wins: if "2.8" and later "3.0" both match, the result is "+3.0".
                version = "+$v"
            }
        }
        return version
    }

    private fun areAllApisEqualOrGreater(
        apis: ObjectNode,
        metadata: Collection<ApiVersionsResponseData.ApiVersion>
    ): Boolean {
        apis.fields().forEach { (key, minMax) ->
            if (!isEqualOrGreaterApi(metadata, key, minMax as ObjectNode)) {
                // forEach is inline, so this returns from the whole function; a version with no
                // APIs listed therefore matches any response.
                return false
            }
        }
        return true
    }

    private fun findAllApisEqual(
        metadata: List<ApiVersionsResponseData.ApiVersion>,
        json: ObjectNode
    ): String? {
        var version: String? = null
        json.fields().forEach { (v, apis) ->
            if (areAllApisEqual(apis as ObjectNode, metadata)) {
                version = v
            }
        }
        return version
    }

    private fun areAllApisEqual(
        apis: ObjectNode,
        metadata: Collection<ApiVersionsResponseData.ApiVersion>
    ): Boolean {
        apis.fields().forEach { (key, minMax) ->
            if (!isEqualApi(metadata, key, minMax as ObjectNode)) {
                return false
            }
        }
        return true
    }

    /*
        {
         "LeaveGroup": {
            "min": 0,
            "max": 3
         },
         "StopReplica": {
            "min": 0,
            "max": 0
         },
         "FindCoordinator": {
            "min": 0,
            "max": 2
         }
        }
     */
    private fun isEqualApi(
        metadata: Collection<ApiVersionsResponseData.ApiVersion>,
        key: String,
        minMax: ObjectNode
    ): Boolean = try {
        metadata.any {
            // A key that is not an ApiKeys name makes valueOf throw, and a missing "min" or "max"
            // makes get return null; both are caught below and count as no match.
            it.apiKey() == ApiKeys.valueOf(key).id &&
                    it.maxVersion() == minMax.get("max").shortValue() &&
                    it.minVersion() == minMax.get("min").shortValue()
        }
    } catch (e: Throwable) {
        // nonFatalOrThrow rethrows fatal throwables, so only non-fatal ones are logged and turned
        // into false.
        logger.warn("Error looking for Api: ${e.nonFatalOrThrow().message}")
        false
    }

    private fun isEqualOrGreaterApi(
        metadata: Collection<ApiVersionsResponseData.ApiVersion>,
        key: String,
        minMax: ObjectNode
    ): Boolean = try {
        metadata.any {
            // Both bounds must be at least the table's: a broker with min 1 and max 2 passes
            // against 0/2 but fails against 0/3.
            it.apiKey() == ApiKeys.valueOf(key).id &&
                    it.maxVersion() >= minMax.get("max").shortValue() &&
                    it.minVersion() >= minMax.get("min").shortValue()
        }
    } catch (e: Throwable) {
        logger.warn("Error looking for Api: ${e.nonFatalOrThrow().message}")
        false
    }
}

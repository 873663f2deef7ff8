package io.alrelin.kafka.plugins

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.Deserializer
import java.util.Properties

/**
 * A KafkaConsumer built from the cluster's client properties.
 */
class PluginsAwareKafkaConsumer<K, V>(
    properties: Properties,
    keyDeserializer: Deserializer<K>,
    valueDeserializer: Deserializer<V>,
) : KafkaConsumer<K, V>(properties, keyDeserializer, valueDeserializer)

package io.alrelin.kafka.partitions

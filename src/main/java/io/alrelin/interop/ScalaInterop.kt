package io.alrelin.interop

import scala.jdk.javaapi.CollectionConverters

/**
 * Conversions between Kotlin and Scala collections, for calls into Kafka's Scala core. Each one
 * wraps its collection rather than copying it.
 */
fun <T> List<T>.asScala(): scala.collection.Seq<T> = CollectionConverters.asScala(this)

fun <K, V> Map<K, V>.asScala(): scala.collection.Map<K, V> = CollectionConverters.asScala(this)

/**
 * Writes through the result go to the wrapped map, and fail if that map rejects changes.
 */
fun <K, V> Map<K, V>.asScalaMutable(): scala.collection.mutable.Map<K, V> = CollectionConverters.asScala(this)

fun <T> List<T>.asScalaSeqMutable(): scala.collection.mutable.Seq<T> = CollectionConverters.asScala(this)

fun <K, V> scala.collection.Map<K, V>.asKotlin(): Map<K, V> = CollectionConverters.asJava(this)

fun <T> scala.collection.Seq<T>.asKotlin(): List<T> = CollectionConverters.asJava(this)

fun <T> scala.collection.Set<T>.asKotlin(): Set<T> = CollectionConverters.asJava(this)

/**
 * Builds a new Pair rather than a view: _1 becomes first, _2 second.
 */
fun <A, B> scala.Tuple2<A, B>.asKotlin(): Pair<A, B> = _1() to _2()

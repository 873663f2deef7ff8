/*
 * Named tree node: each node holds its child nodes and an optional payload.
 */
package io.alrelin.avro

internal data class Field<A : Any>(
   val name: String,
   val subfields: List<Field<A>>,
   val payload: A? = null,
)

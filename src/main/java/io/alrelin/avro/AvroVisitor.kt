/*
 * Walks an Avro schema graph depth-first, calling onSchema once per distinct schema instance
 * before descending into union branches, array elements, map values and record fields. Records
 * call onField for each field before visiting that field's schema.
 */
package io.alrelin.avro

import org.apache.avro.Schema
import java.util.IdentityHashMap

interface AvroVisitor {

   fun onSchema(schema: Schema)

   fun onField(parent: Schema, field: Schema.Field)

   fun visit(schema: Schema) = visit(schema, IdentityHashMap())

   /**
    * The map is keyed by identity, so two equal but separate schema objects are each visited,
    * while a schema reached again through recursion is skipped.
    */
   private fun visit(schema: Schema, visited: IdentityHashMap<Schema, Boolean>) {
      // ensure that recursive and mutually recursive structures are not gone through indefinitely
      if (visited.putIfAbsent(schema, true) != null) return

      onSchema(schema)

      when (schema.type) {
         Schema.Type.UNION -> schema.types.forEach {
            visit(it, visited)
         }
         Schema.Type.ARRAY -> visit(schema.elementType, visited)
         Schema.Type.MAP -> visit(schema.valueType, visited)
         Schema.Type.RECORD -> schema.fields.forEach {
            onField(schema, it)
            visit(it.schema(), visited)
         }
         else -> {}
      }
   }
}

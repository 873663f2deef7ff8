/*
 * Turns raw JSON bytes into an Avro record for a given schema by passing them to a single JSON
 * reader instance.
 */
package io.alrelin.avro

import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import tech.allegro.schema.json2avro.converter.JsonGenericRecordReader

class JsonRecordAvroConverter {

   private val recordReader = JsonGenericRecordReader()

   fun convertToGenericDataRecord(data: ByteArray, schema: Schema): GenericData.Record {
      return recordReader.read(data, schema)
   }
}

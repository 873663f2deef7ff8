/*
 * Converts JSON text to Avro for a given schema. Records and unions become GenericRecord values or
 * framed bytes, and other root types become framed bytes. The framed bytes are a zero byte, the
 * big-endian schema id and then the payload. Every failure is captured as Either.Left instead of
 * being thrown.
 */
package io.alrelin.avro

import arrow.core.Either
import arrow.core.flatMap
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DatumReader
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64

object JsonToAvroSchemaConverter {

   private val om = ObjectMapper()
   private val jsonConverter = JsonRecordAvroConverter()

   /**
    * The JSON is first parsed by Jackson so that malformed input fails early as a Left. Union
    * schemas are then encoded straight to framed bytes. Record schemas yield Right(Right(record)),
    * either from the JSON reader or from Avro's decoder.
    */
   private fun convertRecord(
      jsonData: String,
      schema: Schema,
      schemaId: Lazy<Int>,
   ): Either<Throwable, Either<ByteArray, GenericRecord>> {
      return Either.catch { om.readTree(jsonData) }.flatMap { tree: JsonNode ->
         if (schema.isUnion) Either.catch { genericJsonToBytes(jsonData, schema, schemaId.value) }.map<Either<ByteArray, GenericRecord>> { Either.Left(it) }
         else {
            val result = Either.catch {
               jsonConverter.convertToGenericDataRecord(
                  jsonData.toByteArray(),
                  schema,
               )
            }
            when (result) {
               // fall back to Avro's own JSON decoder; if that fails as well, the first error is returned
               is Either.Left -> when (val genericResult = Either.catch { genericJsonToAvro<GenericRecord>(jsonData, schema) }) {
                  is Either.Left -> result
                  is Either.Right -> Either.Right<Either<ByteArray, GenericRecord>>(Either.Right(genericResult.value))
               }
               is Either.Right -> Either.Right<Either<ByteArray, GenericRecord>>(result)
            }
         }
      }
   }

   /**
    * schemaId is lazy and is only read on paths that produce bytes, so a record that converts
    * successfully never evaluates it.
    */
   fun convert(
      jsonData: String,
      schema: Schema,
      schemaId: Lazy<Int>,
   ): Either<Throwable, Either<ByteArray, GenericRecord>> = when (schema.type) {
      Schema.Type.UNION, Schema.Type.RECORD -> convertRecord(jsonData, schema, schemaId)
      Schema.Type.BYTES -> Either.catch { b64ToBytes(jsonData, schemaId.value) }.map { Either.Left(it) }
      Schema.Type.ARRAY -> Either.Left(AvroConversionException("JSON arrays at root are not supported"))
      else -> Either.catch { genericJsonToBytes(jsonData, schema, schemaId.value) }.map { Either.Left(it) }
   }

   /**
    * Decodes exactly one datum with Avro's own JSON decoder, so the input must follow Avro's JSON
    * encoding rules for the schema.
    */
   private fun <A> genericJsonToAvro(json: String, schema: Schema): A {
      val decoder = DecoderFactory.get().jsonDecoder(schema, json)
      val reader: DatumReader<A> = GenericDatumReader(schema)
      return reader.read(null, decoder)
   }

   /**
    * Example: schemaId 7 gives the header bytes 00 00 00 00 07, followed by the binary encoding of
    * the decoded datum.
    */
   private fun genericJsonToBytes(json: String, schema: Schema, schemaId: Int): ByteArray {
      val avro = genericJsonToAvro<Any>(json, schema)
      val writer = GenericDatumWriter<Any>(schema)
      return ByteArrayOutputStream().use {
         // magic byte followed by the 4-byte schema id
         it.write(0)
         it.write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(schemaId).array())
         val encoder = EncoderFactory.get().binaryEncoder(it, null)
         writer.write(avro, encoder)
         // The binary encoder buffers output, so it must be flushed before toByteArray or the tail
         // of the datum would be lost.
         encoder.flush()
         it.toByteArray()
      }
   }

   /**
    * The JSON must hold a text value in Base64. The decoded bytes are appended after the same
    * five-byte header without any Avro length prefix.
    */
   private fun b64ToBytes(json: String, schemaId: Int): ByteArray {
      val base64text = om.readTree(json).asText()
      val bytes = Base64.getDecoder().decode(base64text)
      return ByteArrayOutputStream().use {
         it.write(0)
         it.write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(schemaId).array())
         it.write(bytes)
         it.toByteArray()
      }
   }
}

/*
 * Inspects Avro runtime data and schemas. Predicates test which Java type a datum has, and the
 * paired getters cast it and throw ClassCastException on the wrong kind, so callers run the check
 * before the getter. Shared logical-type conversion instances are exposed for reuse. Schema
 * extensions pick apart unions, treating a two-branch union that contains null as an optional
 * value.
 */
package io.alrelin.avro

import org.apache.avro.Conversions.DecimalConversion
import org.apache.avro.Schema
import org.apache.avro.Schema.Type.ARRAY
import org.apache.avro.Schema.Type.BOOLEAN
import org.apache.avro.Schema.Type.BYTES
import org.apache.avro.Schema.Type.DOUBLE
import org.apache.avro.Schema.Type.FIXED
import org.apache.avro.Schema.Type.FLOAT
import org.apache.avro.Schema.Type.INT
import org.apache.avro.Schema.Type.LONG
import org.apache.avro.Schema.Type.NULL
import org.apache.avro.Schema.Type.STRING
import org.apache.avro.Schema.Type.UNION
import org.apache.avro.data.TimeConversions.DateConversion
import org.apache.avro.data.TimeConversions.TimeMicrosConversion
import org.apache.avro.data.TimeConversions.TimeMillisConversion
import org.apache.avro.data.TimeConversions.TimestampMicrosConversion
import org.apache.avro.data.TimeConversions.TimestampMillisConversion
import org.apache.avro.generic.GenericContainer
import org.apache.avro.generic.GenericEnumSymbol
import org.apache.avro.generic.GenericFixed
import org.apache.avro.generic.IndexedRecord
import java.nio.ByteBuffer

object AvroHelper {

    fun isArray(datum: Any?): Boolean {
        // Any Collection counts as an array, so a List and a Set both pass.
        return datum is Collection<*>
    }

    fun isRecord(datum: Any?): Boolean {
        return datum is IndexedRecord
    }

    fun getRecordSchema(record: Any): Schema {
        return (record as GenericContainer).schema
    }

    fun isEnum(datum: Any?): Boolean {
        return datum is GenericEnumSymbol<*>
    }

    fun getEnumSchema(enu: Any): Schema? {
        return (enu as GenericContainer).schema
    }

    fun isMap(datum: Any?): Boolean {
        return datum is Map<*, *>
    }

    fun isFixed(datum: Any?): Boolean {
        return datum is GenericFixed
    }

    fun getFixedSchema(fixed: Any): Schema? {
        return (fixed as GenericContainer).schema
    }

    fun isString(datum: Any?): Boolean {
        return datum is CharSequence
    }

    fun isBytes(datum: Any?): Boolean {
        return datum is ByteBuffer
    }

    fun isByteArray(datum: Any?): Boolean {
        return datum is ByteArray
    }

    fun isInteger(datum: Any?): Boolean {
        return datum is Int
    }

    fun isLong(datum: Any?): Boolean {
        return datum is Long
    }

    fun isFloat(datum: Any?): Boolean {
        return datum is Float
    }

    fun isDouble(datum: Any?): Boolean {
        return datum is Double
    }

    fun isBoolean(datum: Any?): Boolean {
        return datum is Boolean
    }

    fun getField(record: Any, position: Int): Any? {
        return (record as IndexedRecord).get(position)
    }

    fun getArrayAsCollection(datum: Any?): Collection<*> {
        return datum as Collection<*>
    }

    /**
     * Single shared instances; callers use these rather than creating their own.
     */
    val decimalConversion = DecimalConversion()
    val dateConversion = DateConversion()
    val timeConversion = TimeMillisConversion()
    val timestampConversion = TimestampMillisConversion()
    val timestampMicrosConversion = TimestampMicrosConversion()
    val timeMicrosConversion = TimeMicrosConversion()

    /**
     * Lower-case Avro primitive type names, matched by String.isBasicType.
     */
    private val basicTypes = listOf("fixed", "string", "bytes", "int", "long", "float", "double", "boolean", "null")

    /**
     * Returns the index of the non-null branch, e.g. ["null","string"] gives 1 and
     * ["string","null"] gives 0. It returns null for other unions, non-unions, or unions of any
     * size other than two.
     */
    private fun Schema.looksLikeOptional(): Int? {
        return if(type == UNION && types.size == 2) {
            if(types[0].type == NULL) 1
            else if(types[1].type == NULL) 0
            else null
        } else null
    }

    /**
     * Finds the first NULL branch, so ["int","null"] gives 1; this is -1 when there is none or the
     * schema is not a union.
     */
    fun Schema.nullIndexInUnionSchema(): Int {
        return if(type == UNION) {
            types.indexOfFirst { it.type == NULL }
        } else -1
    }

    /**
     * Only a one-branch union is collapsed to its branch; anything else comes back unchanged.
     */
    fun Schema.unwrap(): Schema {
        return if(type == UNION && types.size == 1) types[0] else this
    }

    fun Schema.unwrapOptional(): Schema? {
        return looksLikeOptional()?.let { types[it] }
    }

    /**
     * Falls back to the schema itself, so the result is never null.
     */
    fun Schema.unwrapOptionalOrNot(): Schema {
        return this.looksLikeOptional()?.let { types[it] } ?: this
    }

    fun Schema.isArrayOfBasicType(): Boolean {
        return type == ARRAY && elementType.type.isBasicType()
    }

    /**
     * findAnyOf matches a name anywhere in the string, case-insensitively, so "String" and "LONG"
     * both count.
     */
    fun String.isBasicType(): Boolean {
        return findAnyOf(basicTypes, ignoreCase = true) != null
    }

    /**
     * Same set as basicTypes, checked on the enum instead of a name.
     */
    fun Schema.Type.isBasicType(): Boolean {
        return when(this) {
            FIXED, STRING, BYTES, INT, LONG, FLOAT, DOUBLE, BOOLEAN, NULL -> true
            else -> false
        }
    }
}

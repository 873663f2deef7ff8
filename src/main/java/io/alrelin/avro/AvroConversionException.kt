/*
 * An AvroRuntimeException subtype carrying a message and optionally its cause.
 */
package io.alrelin.avro

import org.apache.avro.AvroRuntimeException

class AvroConversionException : AvroRuntimeException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}

package io.alrelin.avro

/**
 * Renders a field path as its segments joined with dots.
 */
internal object PathsPrinter {
   fun print(path: List<String>): String {
      return path.joinToString(".")
   }
}

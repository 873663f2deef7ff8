package io.alrelin.common.locale

import java.util.Locale

/**
 * Holds fixed locales, so output never depends on the JVM's default locale.
 */
object Locales {
    /**
     * The locale of the library's displayed text, which is English, so case changes do not depend
     * on the machine's default locale.
     */
    val forDisplay: Locale = Locale.ENGLISH
}

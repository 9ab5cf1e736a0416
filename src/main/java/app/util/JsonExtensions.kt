/*
 * Kotlin helpers for reading JSON: optStringOrNull gives a string, number or boolean under a name
 * as text, and null for anything else.
 */
package app.util

import org.json.JSONObject

/** The number as decimal text, e.g. for query parameters. */
fun Int.asString(): String = this.toString()

/** The string under name, or null when it is absent, JSON null, or not a string-like value. */
fun JSONObject.optStringOrNull(name: String): String? {
	if (!has(name) || isNull(name)) return null
	return when (val v = opt(name)) {
		is String -> v
		is Number, is Boolean -> v.toString()
		else -> null
	}
}

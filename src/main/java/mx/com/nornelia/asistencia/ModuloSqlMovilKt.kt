@file:JvmName("ModuloSqlMovilKt")

package mx.com.nornelia.asistencia

import java.util.TreeMap
import org.json.JSONObject

fun JSONObject.filas(): List<Map<String, Any?>> {
    val arr = optJSONArray("data") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val raw = arr.getJSONObject(i)
        // Keys ignore case, and a later key that differs only in case overwrites an earlier one.
        // JSON null becomes Kotlin null.
        TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER).apply {
            raw.keys().forEach { key -> put(key, raw.get(key).takeIf { it != JSONObject.NULL }) }
        }
    }
}

fun Map<String, Any?>.texto(key: String): String =
    entries.firstOrNull { it.key.equals(key, true) }?.value?.toString().orEmpty()

fun Map<String, Any?>.entero(key: String, fallback: Int = 0): Int =
    texto(key).toBigDecimalOrNull()?.toInt() ?: fallback

package mx.com.nornelia.asistencia.shared

/**
 * Keys match ignoring case and the first match wins; a missing key or null value gives "".
 */
fun JsMap.text(k: String) = entries.firstOrNull { it.key.equals(k, true) }?.value?.toString() ?: ""
fun JsMap.int(k: String, default: Int = 0) = text(k).toIntOrNull() ?: default
fun JsMap.long(k: String, default: Long = 0L) = text(k).toLongOrNull() ?: default
fun JsMap.bool(k: String) = text(k) in listOf("1", "true", "True")
fun Any?.rows(): List<JsMap> = (this as? List<*>)?.map { it as? JsMap ?: error("Fila SQL inválida") }
        ?: error("La consulta no devolvió filas válidas")

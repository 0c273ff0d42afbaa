/*
 * Reads and writes JSON and pulls typed fields out of the parsed maps. Json.parse runs a Parser
 * whose cursor i is shared by value, string, word and expect, and builds LinkedHashMaps, mutable
 * lists, strings, booleans, null and Json.Number. stringify walks such values back into text. The
 * JsMap extensions read single fields as text, numbers or flags, and rows turns a parsed array
 * into a list of maps. Base64Codec wraps the Kotlin codec, and Asistencia holds the fixed movement
 * codes and field order.
 */
package mx.com.nornelia.asistencia.shared

/**
 * Keys match without regard to case and the first match wins; a missing key and a null value both
 * give an empty string, which int and long then replace with their default.
 */
fun JsMap.text(k: String) = entries.firstOrNull { it.key.equals(k, true) }?.value?.toString() ?: ""
fun JsMap.int(k: String, default: Int = 0) = text(k).toIntOrNull() ?: default
fun JsMap.long(k: String, default: Long = 0L) = text(k).toLongOrNull() ?: default
/**
 * Only the exact texts "1", "true" and "True" count as true; "TRUE", "yes" or a missing key give
 * false.
 */
fun JsMap.bool(k: String) = text(k) in listOf("1", "true", "True")
/**
 * Fails when the value is not a list or when any element is not a map, so callers get either all
 * rows or an exception.
 */
fun Any?.rows(): List<JsMap> = (this as? List<*>)?.map { it as? JsMap ?: error("Fila SQL inválida") }
        ?: error("La consulta no devolvió filas válidas")

typealias JsMap = Map<String, Any?>

object Json {
    /** A JSON number kept as its source text, so large ids and decimals pass through unchanged. */
    class Number(val text: String) {
        override fun toString() = text
        override fun equals(other: Any?) = other is Number && other.text == text
        override fun hashCode() = text.hashCode()
    }

    // After the top-level value, trailing whitespace is skipped and the cursor must reach the end,
    // so text such as "{} x" is rejected.
    fun parse(s: String): Any? = Parser(s).run { value().also { space(); require(i == s.length) { "JSON inválido" } } }

    fun obj(s: String): JsMap = parse(s) as? JsMap ?: error("Se esperaba un objeto JSON")

    // Booleans and both kinds of number are written unquoted, Maps use the key's toString, and any
    // other value is written as a quoted string of its toString.
    fun stringify(v: Any?): String = when (v) {
        null -> "null"
        is Boolean, is Number, is kotlin.Number -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + stringify(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { stringify(it) }
        else -> quote(v.toString())
    }

    private fun quote(s: String) = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u" + c.code.toString(16).padStart(4, '0'))
            else -> append(c)
        }
        append('"')
    }

    private class Parser(val s: String) {
        var i = 0
        fun space() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun value(): Any? {
            space()
            require(i < s.length) { "JSON inválido" }
            return when (s[i]) {
                '{' -> {
                    i++; val m = LinkedHashMap<String, Any?>(); space()
                    if (s.getOrNull(i) == '}') { i++; return m }
                    // Each pass reads one key and value, and a repeated key overwrites the earlier
                    // one. The while test consumes the next character, so after the loop s[i - 1]
                    // is the character that ended the object and is checked to be '}'. For
                    // {"a":1}, the cursor reads '}' after 1, the loop stops and the check passes.
                    do {
                        space(); val k = string(); space(); expect(':'); m[k] = value(); space()
                    } while (s.getOrNull(i++) == ',')
                    require(s[i - 1] == '}') { "JSON inválido" }; m
                }
                '[' -> {
                    i++; val l = mutableListOf<Any?>(); space()
                    if (s.getOrNull(i) == ']') { i++; return l }
                    // Same consume-then-check pattern as objects: for [1,2], the test reads ','
                    // and then ']', and s[i - 1] must be ']'.
                    do { l += value(); space() } while (s.getOrNull(i++) == ',')
                    require(s[i - 1] == ']') { "JSON inválido" }; l
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    val start = i
                    // Collects any run of sign, digit, dot and exponent characters and accepts it
                    // only if BigDecimal can parse it, so "1e3" is kept as the text "1e3".
                    while (i < s.length && s[i] in "+-0123456789.eE") i++
                    Number(s.substring(start, i)).also { require(it.text.toBigDecimalOrNull() != null) { "JSON inválido" } }
                }
            }
        }
        fun expect(c: Char) { require(s.getOrNull(i) == c) { "JSON inválido" }; i++ }
        fun word(w: String, v: Any?): Any? { require(s.startsWith(w, i)) { "JSON inválido" }; i += w.length; return v }
        fun string(): String {
            expect('"')
            val b = StringBuilder()
            while (true) {
                require(i < s.length) { "JSON inválido" }
                val c = s[i++]
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }
    }
}

object Base64Codec {
    fun encode(bytes: ByteArray): String = kotlin.io.encoding.Base64.Default.encode(bytes)
    fun decode(text: String): ByteArray = kotlin.io.encoding.Base64.Default.decode(text)
}

/** Attendance movements, their labels and the event keys in the order the server's INSERT lists them. */
object Asistencia {
    val acciones = listOf("ENTRADA", "INICIO_DESCANSO", "FIN_DESCANSO", "SALIDA")
    fun etiqueta(accion: String) = when (accion) {
        "ENTRADA" -> "Entrada"
        "INICIO_DESCANSO" -> "Inicio de descanso"
        "FIN_DESCANSO" -> "Fin de descanso"
        "SALIDA" -> "Salida"
        else -> accion
    }
    val campos = listOf("uuid", "dispositivo", "idempleado", "nombre", "idempresa", "idbodega", "accion", "metodo",
        "instante_utc", "fecha_local", "zona", "desfase_min", "reloj_revision", "nota", "huella_payload", "evidencia")
}

/*
 * Wraps ServidorMovilManager calls so failures come back as SqlErrorMovil values instead of
 * exceptions, and adds helpers for reading result rows. consultar turns a stored error back into
 * SqlMovilException for callers that prefer throwing.
 */
package mx.com.nornelia.asistencia

import java.net.SocketTimeoutException
import java.sql.SQLTimeoutException
import java.util.TreeMap
import org.json.JSONObject

class ModuloSqlMovil(private val servidor: ServidorMovilManager) {
    fun consultarSQLEx(sql: String, p: List<Any?> = emptyList()): ResultadoConsultaMovil = try {
        ResultadoConsultaMovil(servidor.consultar(sql, p))
    } catch (e: Exception) {
        ResultadoConsultaMovil(error = error(e))
    } catch (_: LinkageError) {
        ResultadoConsultaMovil(error = SqlErrorMovil("Conexión no compatible", "El servidor utiliza un componente de conexión no disponible en Android."))
    }

    fun ejecutarSQLEx(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil = try {
        servidor.ejecutar(sql, p)
    } catch (e: Exception) {
        ResultadoEjecucionMovil(error = error(e))
    } catch (_: LinkageError) {
        ResultadoEjecucionMovil(error = SqlErrorMovil("Conexión no compatible", "El servidor utiliza un componente de conexión no disponible en Android."))
    }

    fun consultar(sql: String, p: List<Any?> = emptyList()): List<Map<String, Any?>> {
        val resultado = consultarSQLEx(sql, p)
        resultado.error?.let { throw SqlMovilException(it.descripcion) }
        return resultado.datos
    }

    private fun error(e: Exception): SqlErrorMovil {
        // The whole cause chain is checked, so a SocketTimeoutException wrapped inside another
        // exception still marks the error as a timeout.
        val timeout = generateSequence<Throwable>(e) { it.cause }.any { it is SocketTimeoutException || it is SQLTimeoutException }
        return SqlErrorMovil(
            if (timeout) "Tiempo agotado" else "Error de conexión",
            if (timeout) "El servidor tardó demasiado. Comprueba la red y vuelve a intentar."
            else "No se pudo consultar la base de datos. Revisa el servidor, puerto, base y credenciales.",
            timeout
        )
    }
}

fun JSONObject.filas(): List<Map<String, Any?>> {
    val arr = optJSONArray("data") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val raw = arr.getJSONObject(i)
        // Keys are case-insensitive, and JSONObject.NULL values are stored as Kotlin null.
        TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER).apply {
            raw.keys().forEach { key -> put(key, raw.get(key).takeIf { it != JSONObject.NULL }) }
        }
    }
}

/**
 * Missing keys and null values both yield an empty string.
 */
fun Map<String, Any?>.texto(key: String): String =
    entries.firstOrNull { it.key.equals(key, true) }?.value?.toString().orEmpty()

/**
 * Parsing through BigDecimal lets decimal text count: "3.9" gives 3, while empty or non-numeric
 * text gives fallback.
 */
fun Map<String, Any?>.entero(key: String, fallback: Int = 0): Int =
    texto(key).toBigDecimalOrNull()?.toInt() ?: fallback

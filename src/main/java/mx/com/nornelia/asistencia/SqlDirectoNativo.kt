/*
 * Runs SQL through a MySqlAndroidClient built on one shared TransporteSqlAndroid, and every public
 * call is @Synchronized so only one statement uses the socket at a time. Each call compiles its
 * parameters with ParametrosSql, passes them to the client as JSON and turns the JSON reply into
 * rows or an affected-count result.
 */
package mx.com.nornelia.asistencia

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class SqlDirectoNativo : SqlDirecto {
    private val transporte = TransporteSqlAndroid()
    private val cliente = MySqlAndroidClient(transporte)
    private var actual: ConexionMovil? = null

    @Synchronized
    override fun cerrar() {
        cliente.cerrar()
        actual = null
    }

    private fun preparar(cfg: ConexionMovil): String {
        // The client is closed when the configuration is not equal to the previous one or the
        // socket is no longer connected, so a connection to another server or a dead one is not
        // reused.
        if (actual != cfg || !transporte.abierto) {
            cliente.cerrar()
            actual = cfg
        }
        // The host sent to the client is the value from RutaServidor.host, not the raw configured
        // host.
        return cfg.json().put("host", RutaServidor.host(cfg.host)).toString()
    }

    private fun parametros(p: List<Any?>): String {
        return JSONArray(
            p.map { if (it is ByteArray) Base64.getEncoder().encodeToString(it) else it }
        ).toString()
    }

    @Synchronized
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        val preparada = ParametrosSql.compilar(sql, p)
        val salida = JSONArray(
            cliente.execute(preparar(cfg), preparada.sql, parametros(preparada.parametros), false)
        )
        return (0 until salida.length()).map { i ->
            val fila = salida.getJSONObject(i)
            // Column lookup ignores case, so keys "ID" and "id" collapse into one entry and the
            // later one wins. JSONObject.NULL becomes a Kotlin null.
            sortedMapOf<String, Any?>(String.CASE_INSENSITIVE_ORDER).also { mapa ->
                fila.keys().forEach { mapa[it] = fila.get(it).takeUnless { valor -> valor == JSONObject.NULL } }
            }
        }
    }

    @Synchronized
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val preparada = ParametrosSql.compilar(sql, p)
        val respuesta = JSONObject(
            cliente.execute(preparar(cfg), preparada.sql, parametros(preparada.parametros), true)
        )
        return ResultadoEjecucionMovil(
            respuesta.optInt("filas"),
            respuesta.optLong("insertID")
        )
    }
}

/*
 * Runs SQL through a remote HTTPS endpoint: enviar posts the contract payload with a 180-second
 * read timeout and accepts only replies whose status equals success, ignoring case.
 */
package mx.com.nornelia.asistencia

import org.json.JSONObject

class ModuloSqlCloudMovil(
    private val cfg: ConexionMovil,
    private val http: HttpJson
) {
    private fun enviar(tipo: String, sql: String, p: List<Any?>): JSONObject {
        val resp = http.post("https://sqlcloud.example/api/sql_cloud.php", ContratoCloud.payload(cfg, tipo, sql, p), 180000)
        if (!resp.optString("status").equals("success", true)) {
            throw SqlMovilException("La API no pudo completar la consulta. Revisa la conexión y los permisos de la base.")
        }
        return resp
    }

    /**
     * Rows come from the reply's data array via filas.
     */
    fun consultar(sql: String, p: List<Any?>): List<Map<String, Any?>> =
        enviar("CONSULTAR", sql, p).filas()

    fun ejecutar(sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val resp = enviar("EJECUTAR", sql, p)
        // Missing affected_rows or insert_id fields read as 0.
        return ResultadoEjecucionMovil(resp.optInt("affected_rows"), resp.optLong("insert_id"))
    }
}

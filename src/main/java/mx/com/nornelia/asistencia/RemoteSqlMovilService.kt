/*
 * Looks up a database connection for an owner-group number by sending a Base64-encoded SQL query
 * to each cloud endpoint in `ContratoCloud.GRUPOS`, in order. It builds a validated
 * `ConexionMovil` from the first endpoint that answers with status success, and throws
 * `SqlMovilException` when none does.
 */
package mx.com.nornelia.asistencia

import org.json.JSONArray
import org.json.JSONObject

class RemoteSqlMovilService(private val http: HttpJson) {
    fun resolverGrupo(id: Int): ConexionMovil {
        require(id > 0) { "Captura un grupo de propietarios válido." }
        val sql = "SELECT grupopropietarios.basedatos," +
            "grupopropietarios.servidor,grupopropietarios.usuario," +
            "grupopropietarios.clave,grupopropietarios.puerto " +
            "FROM grupopropietarios WHERE grupopropietarios.id = $id AND " +
            "grupopropietarios.activa = 1"
        ContratoCloud.GRUPOS.forEach { url ->
            // An unreachable endpoint falls through to the next one.
            val respuesta = try {
                http.post(url, JSONObject()
                    .put("sql_b64", ContratoCloud.b64(sql))
                    .put("parametros", JSONArray()))
            } catch (e: Exception) {
                return@forEach
            }
            // A non-success status moves on to the next endpoint. A success with no rows throws at
            // once, without asking the remaining endpoints.
            if (respuesta.optString("status").equals("success", true)) {
                val fila = respuesta.filas().firstOrNull()
                    ?: throw SqlMovilException("No se encontró un grupo activo con ese número.")
                return ConexionMovil(tipo = "NUBE", grupo = id, descripcion = "Servidor de nube",
                    host = fila.texto("servidor").trim(),
                    puerto = fila.entero("puerto", 3307).takeIf { it > 0 } ?: 3307,
                    usuario = fila.texto("usuario").trim().ifEmpty { "root" },
                    clave = fila.texto("clave"), baseDatos = fila.texto("basedatos")).validar()
            }
        }
        throw SqlMovilException("No se pudo obtener el grupo. Verifica el número y la conexión a Internet.")
    }
}

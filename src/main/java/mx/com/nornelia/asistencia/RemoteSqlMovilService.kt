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
            if (respuesta.optString("status").equals("success", true)) {
                val fila = filas(respuesta).firstOrNull()
                    ?: throw SqlMovilException("No se encontró un grupo activo con ese número.")
                return ConexionMovil(origen = "NUBE", grupo = id, tienda = "Servidor de nube",
                    host = texto(fila, "servidor").trim(),
                    puerto = entero(fila, "puerto", 3307).takeIf { it > 0 } ?: 3307,
                    usuario = texto(fila, "usuario").trim().ifEmpty { "root" },
                    clave = texto(fila, "clave"), base = texto(fila, "basedatos")).validar()
            }
        }
        throw SqlMovilException("No se pudo obtener el grupo. Verifica el número y la conexión a Internet.")
    }
}

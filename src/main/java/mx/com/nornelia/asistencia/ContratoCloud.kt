package mx.com.nornelia.asistencia

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// Contrato del backend SQL PHP: cada campo viaja en Base64 y los parámetros
// binarios se codifican en Base64 dentro del arreglo JSON.
object ContratoCloud {
    const val URL_SQL = "https://nube.example/api/sql_cloud.php"
    val GRUPOS = listOf("https://www.nube.example/consultas.php", "https://www.cliente.example/consultas.php")

    fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    /**
     * ByteArray parameters become Base64 strings, then the whole array is serialized and
     * Base64-encoded again. The server is always sent as "localhost"; cfg.host is not sent.
     */
    fun payload(cfg: ConexionMovil, tipo: String, sql: String, parametros: List<Any?>): JSONObject {
        val params = parametros.map { if (it is ByteArray) Base64.getEncoder().encodeToString(it) else it }
        return JSONObject()
            .put("tipo_b64", b64(tipo)).put("servidor_b64", b64("localhost"))
            .put("usuario_b64", b64(cfg.usuario))
            .put("clave_b64", b64(cfg.clave))
            .put("base_b64", b64(cfg.baseDatos))
            .put("sql_b64", b64(sql))
            .put("params_b64", b64(JSONArray(params).toString()))
    }
}

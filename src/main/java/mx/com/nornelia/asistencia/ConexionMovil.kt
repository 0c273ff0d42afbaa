/*
 * Holds the settings for one database server connection, local or cloud, and converts them to and
 * from JSON. validar checks the host, port, user, database and time zone, then returns the same
 * instance so calls can be chained, as the QR parser does. leer reverses json key by key and fills
 * each missing key with a default.
 */
package mx.com.nornelia.asistencia

import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

// Datos de una conexión a servidor, local o en la nube.
data class ConexionMovil(
    val id: String = UUID.randomUUID().toString(),
    val tipo: String = "LOCAL",
    val grupo: Int = 0,
    val descripcion: String = "Servidor local",
    val host: String = "",
    val puerto: Int = 3306,
    val usuario: String = "root",
    val clave: String = "",
    val baseDatos: String = "nornelia",
    val zonaHoraria: String = "America/Mexico_City"
) {
    /**
     * True when tipo is "NUBE" in any letter case or when RutaServidor.esNorneLiaCloud(host)
     * reports true; an exception from that check counts as false.
     */
    val protegida: Boolean
        get() = tipo.equals("NUBE", true) || runCatching { RutaServidor.esNorneLiaCloud(host) }.getOrDefault(false)

    val resumen: String
        get() = if (protegida) {
            // En la nube sólo se muestra el grupo asignado, sin servidor ni base.
            "☁ ${descripcion} · Grupo $grupo"
        } else {
            "${descripcion} · ${host}:${puerto} · ${baseDatos}"
        }

    fun validar(): ConexionMovil {
        // Rejects a blank host and any host containing whitespace or one of ; ? # @.
        require(host.isNotBlank() && host.none { it.isWhitespace() || it in ";?#@" }) { "Captura un servidor o IP válido." }
        require(puerto in 1..65535) { "El puerto debe estar entre 1 y 65535." }
        require(usuario.isNotBlank() && baseDatos.isNotBlank()) { "Captura el usuario y la base de datos." }
        require(baseDatos.none { it in ";/?#" }) { "Nombre de base de datos inválido." }
        // ZoneId.of throws for an unknown zone id, so a bad zonaHoraria also fails validation,
        // though without a custom message.
        ZoneId.of(zonaHoraria)
        return this
    }

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("tipo", tipo).put("grupo", grupo).put("descripcion", descripcion)
        .put("host", host).put("puerto", puerto).put("usuario", usuario).put("clave", clave)
        .put("baseDatos", baseDatos).put("zonaHoraria", zonaHoraria)

    companion object {
        // A missing id gets a fresh random UUID, so each read of such JSON yields a different id.
        // A missing puerto becomes 3307 when the stored tipo is NUBE in any case, and 3306
        // otherwise.
        fun leer(j: JSONObject) = ConexionMovil(
            id = j.optString("id", UUID.randomUUID().toString()),
            tipo = j.optString("tipo", "LOCAL"),
            grupo = j.optInt("grupo"),
            descripcion = j.optString("descripcion", "Servidor local"),
            host = j.optString("host"),
            puerto = j.optInt("puerto", if (j.optString("tipo").equals("NUBE", true)) 3307 else 3306),
            usuario = j.optString("usuario", "root"),
            clave = j.optString("clave"),
            baseDatos = j.optString("baseDatos", "nornelia"),
            zonaHoraria = j.optString("zonaHoraria", "America/Mexico_City")
        )
    }
}

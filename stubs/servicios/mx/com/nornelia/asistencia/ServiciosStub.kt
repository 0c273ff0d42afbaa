package mx.com.nornelia.asistencia

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.sql.DriverManager
import java.sql.Statement
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mx.com.nornelia.asistencia.shared.Base64Codec
import mx.com.nornelia.asistencia.shared.Json
import mx.com.nornelia.asistencia.shared.text

/**
 * Stand-in for the HTTPS services the app calls, which can't be had here. It serves on this
 * machine (port 443; stubs/hosts points their names here, target/stub.p12 is its certificate):
 * the licence API, which always refuses; plans (planes.json) and subscriptions, which answer with
 * a payment link and are never paid; the published-version file (version.json); the cloud SQL
 * module sql_cloud.php and the owners' groups endpoint, which run the SQL they receive on MariaDB.
 */
object ServiciosStub {
    private val carpeta = File(System.getProperty("servicios.dir", "stubs/servicios"))
    private val mariadb = System.getProperty("servicios.mariadb", "127.0.0.1:3306")
    private val usuarioGrupos = System.getProperty("servicios.usuario", "checador")
    private val claveGrupos = System.getProperty("servicios.clave", "checador")
    private val baseGrupos = System.getProperty("servicios.base", "nornelia")
    private var servidor: HttpsServer? = null

    /** Host names that answer 503, as a server that is down. */
    val caidos: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Starts serving; when another copy already holds the port, that one serves. */
    @Synchronized fun iniciar() {
        if (servidor != null) return
        val llaves = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.p12")).use { load(it, "nornelia".toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(llaves, "nornelia".toCharArray()) }.keyManagers, null, null)
        }
        servidor = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (_: BindException) { return }
        servidor!!.apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { atender(it) }
            start()
        }
    }

    private fun atender(x: HttpExchange) {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val cuerpo = x.requestBody.readBytes().decodeToString()
        val (codigo, respuesta) = if (host in caidos) 503 to "{}" else try {
            200 to responder(host + x.requestURI.path, consulta(x.requestURI.rawQuery.orEmpty()), cuerpo)
        } catch (e: Exception) {
            200 to Json.stringify(mapOf("status" to "error", "message" to e.message))
        }
        val bytes = respuesta.encodeToByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(codigo, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun consulta(q: String) = q.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun responder(ruta: String, q: Map<String, String>, cuerpo: String): String = when (ruta) {
        "www.checador.example/api/tv_validar_licencia.php" -> Json.stringify(mapOf("ok" to false, "activa" to false,
            "vence" to "", "mensaje" to "No hay licencia activa para el dispositivo ${q["id_dispositivo"].orEmpty()}."))
        "www.checador.example/api/tv_obtener_planes.php" -> File(carpeta, "planes.json").readText()
        "www.checador.example/api/tv_crear_suscripcion.php" -> suscripcion(consulta(cuerpo))
        "checador.example/descargas/version_checadorasistencia.json" -> File(carpeta, "version.json").readText()
        "sqlcloud.example/api/sql_cloud.php" -> Json.obj(cuerpo).let { p ->
            fun campo(k: String) = Base64Codec.decode(p.text(k)).decodeToString()
            sql(campo("servidor_b64"), campo("usuario_b64"), campo("clave_b64"), campo("base_b64"),
                campo("tipo_b64"), campo("sql_b64"), Json.parse(campo("params_b64")) as List<*>)
        }
        "www.nube.example/consultas.php", "www.cliente.example/consultas.php" -> Json.obj(cuerpo).let { p ->
            sql(mariadb.substringBefore(':'), usuarioGrupos, claveGrupos, baseGrupos, "CONSULTAR",
                Base64Codec.decode(p.text("sql_b64")).decodeToString(), p["parametros"] as? List<*> ?: emptyList<Any?>())
        }
        else -> error("No existe $ruta")
    }

    private fun suscripcion(f: Map<String, String>): String {
        val planes = Json.obj(File(carpeta, "planes.json").readText())["planes"] as List<*>
        val mensaje = when {
            f["id_dispositivo"].isNullOrBlank() -> "Falta el dispositivo"
            planes.none { (it as Map<*, *>)["tipo_plan"] == f["tipo_plan"] } -> "Plan no disponible"
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(f["email_cliente"].orEmpty()) -> "Captura un correo válido"
            else -> return Json.stringify(mapOf("ok" to true, "mensaje" to "Suscripción pendiente de pago",
                "init_point" to "https://www.checador.example/pago/${UUID.randomUUID()}"))
        }
        return Json.stringify(mapOf("ok" to false, "mensaje" to mensaje))
    }

    private fun sql(servidor: String, usuario: String, clave: String, base: String, tipo: String, sql: String, p: List<*>): String {
        val puerto = mariadb.substringAfter(':')
        val preparada = ParametrosSql.compilar(sql, p.map { if (it is Json.Number) BigDecimal(it.text) else it })
        DriverManager.getConnection("jdbc:mariadb://$servidor:$puerto/$base", usuario, clave).use { c ->
            c.prepareStatement(preparada.sql, Statement.RETURN_GENERATED_KEYS).use { s ->
                preparada.parametros.forEachIndexed { i, v -> s.setObject(i + 1, v) }
                if (tipo == "EJECUTAR") {
                    val filas = s.executeUpdate()
                    val id = s.generatedKeys.use { if (it.next()) it.getLong(1) else 0L }
                    return Json.stringify(mapOf("status" to "success", "affected_rows" to filas, "insert_id" to id))
                }
                s.executeQuery().use { r ->
                    val filas = mutableListOf<Map<String, Any?>>()
                    while (r.next()) filas += (1..r.metaData.columnCount).associate { r.metaData.getColumnLabel(it) to r.getString(it) }
                    return Json.stringify(mapOf("status" to "success", "data" to filas))
                }
            }
        }
    }
}

/** Serves until stopped: the README's command for a run of the app. */
fun main() {
    ServiciosStub.iniciar()
    println("Servicios de prueba en https://127.0.0.1:443 (nombres en stubs/hosts)")
    Thread.currentThread().join()
}

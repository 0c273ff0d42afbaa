/*
 * Keeps the active mobile server configuration and sends each query or statement either to
 * ModuloSqlCloudMovil over HTTP or to the direct SQL client. iniciar must succeed before consultar
 * or ejecutar can be used; until then both throw SqlMovilException. Public operations synchronize
 * on the manager, and configuracion is volatile so estaIniciado can be read without the lock.
 */
package mx.com.nornelia.asistencia

import kotlin.jvm.Volatile

class ServidorMovilManager(
    private val http: HttpJson = HttpJsonUrl(),
    private val directo: SqlDirecto = SqlDirectoAndroid()
) {
    @Volatile private var configuracion: ConexionMovil? = null
    var optimizarPhp: Boolean = true
    val estaIniciado get() = configuracion != null

    @Synchronized fun iniciar(cfg: ConexionMovil): Boolean {
        // Clearing first means a failed or throwing attempt leaves the manager stopped instead of
        // on the previous server.
        configuracion = null
        return try {
            cfg.validar()
            // Success means the test query returns at least one row, and only then is cfg kept.
            // With the default SqlDirectoAndroid, this query also picks the direct client that its
            // ejecutar later requires.
            consultarEn(cfg, "SELECT 1 AS conexion_ok", emptyList()).isNotEmpty().also {
                if (it) configuracion = cfg
            }
        } catch (_: Exception) { false } catch (_: LinkageError) { false }
    }

    @Synchronized fun detener() {
        configuracion = null
        directo.cerrar()
    }

    @Synchronized fun cambiarConexion(cfg: ConexionMovil) = iniciar(cfg)

    // Los servidores NorneLia Cloud se consultan por el módulo PHP; el resto, por conexión directa.
    private fun consultarEn(cfg: ConexionMovil, sql: String, p: List<Any?>) =
        if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).consultar(sql, p)
        else directo.consultar(cfg, sql, p)

    @Synchronized fun consultar(sql: String, p: List<Any?> = emptyList()) =
        consultarEn(configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor."), sql, p)

    @Synchronized fun ejecutar(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor.")
        return if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).ejecutar(sql, p)
        else directo.ejecutar(cfg, sql, p)
    }
}

/*
 * Chooses between the native client and JDBC on the first query for a configuration, then reuses
 * that choice. ejecutar works only after a successful consultar with an equal ConexionMovil.
 */
package mx.com.nornelia.asistencia

class SqlDirectoAndroid : SqlDirecto {
    private val nativo = SqlDirectoNativo()
    private val jdbc = SqlDirectoJdbc()
    private var elegido: SqlDirecto? = null
    private var config: ConexionMovil? = null

    @Synchronized override fun cerrar() {
        nativo.cerrar(); jdbc.cerrar(); elegido = null; config = null
    }

    @Synchronized override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        // A different configuration closes both clients and forgets the previous choice.
        if (config != cfg) { cerrar(); config = cfg }
        elegido?.let { return it.consultar(cfg, sql, p) }
        return try {
            nativo.consultar(cfg, sql, p).also { elegido = nativo }
        } catch (e: Exception) {
            // Only the two listed messages trigger the JDBC fallback; any other native failure is
            // rethrown after closing the native client.
            nativo.cerrar()
            val m = e.message.orEmpty()
            // Si el cliente nativo no admite la autenticación o el servidor exige TLS, se usa JDBC.
            if (m.contains("autenticación SQL no compatible") || m.contains("exige TLS"))
                jdbc.consultar(cfg, sql, p).also { elegido = jdbc }
            else throw e
        }
    }

    @Synchronized override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        check(config == cfg && elegido != null) { "Inicia la conexión antes de guardar" }
        return elegido!!.ejecutar(cfg, sql, p)
    }
}

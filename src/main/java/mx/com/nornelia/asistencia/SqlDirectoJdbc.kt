/*
 * Runs queries and statements against a MariaDB server over JDBC, reusing one cached connection
 * per ConexionMovil. consultar and ejecutar compile placeholders with ParametrosSql before taking
 * the lock. Under the lock they reconnect if needed, bind parameters and run the statement. Rows
 * come back as case-insensitive maps keyed by column label, with binary values turned into Base64
 * text. A SQLException whose state starts with 08 drops the cached connection so the next call
 * reconnects.
 */
package mx.com.nornelia.asistencia

import java.sql.Blob
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.util.Base64
import java.util.Properties
import java.util.TreeMap

class SqlDirectoJdbc : SqlDirecto {
    /**
     * The connection is reused only while this equals the requested configuration.
     */
    private var cachedConfig: ConexionMovil? = null
    private var cachedConnection: Connection? = null

    @Synchronized override fun cerrar() {
        // Close errors are ignored so the cache is still cleared when the connection is already
        // broken.
        runCatching { cachedConnection?.close() }
        cachedConnection = null
        cachedConfig = null
    }

    private fun <T> conConexion(cfg: ConexionMovil, block: (Connection) -> T): T = synchronized(this) {
        if (cachedConfig != cfg || cachedConnection?.isClosed != false) {
            cerrar()
            cachedConnection = conectar(cfg)
            cachedConfig = cfg
        }
        try {
            block(cachedConnection!!)
        } catch (e: SQLException) {
            // Los estados SQL "08xx" indican una conexión perdida; se descarta para reconectar.
            if (e.sqlState?.startsWith("08") == true) cerrar()
            throw e
        }
    }

    private fun conectar(cfg: ConexionMovil): Connection {
        Class.forName("org.mariadb.jdbc.Driver")
        // IPv6 literals contain ':' and must be bracketed in the JDBC URL, so ::1 becomes [::1].
        val host = RutaServidor.host(cfg.host).let { if (it.contains(':')) "[$it]" else it }
        val opciones = Properties().also {
            it["user"] = cfg.usuario
            it["password"] = cfg.clave
            // Both timeouts are in milliseconds: 10 s to connect and 30 s per socket read.
            it["connectTimeout"] = "10000"
            it["socketTimeout"] = "30000"
            it["useServerPrepStmts"] = "false"
        }
        // If SET NAMES fails, the new connection is closed before the error propagates, so it is
        // never cached.
        return DriverManager.getConnection("jdbc:mariadb://$host:${cfg.puerto}/${cfg.baseDatos}", opciones)
            .also { c -> try { c.createStatement().use { it.execute("SET NAMES utf8mb4") } } catch (e: Exception) { c.close(); throw e } }
    }

    /**
     * JDBC parameter indexes are 1-based, hence i + 1; null uses Types.NULL, byte arrays use
     * setBytes, and everything else uses setObject.
     */
    private fun bind(statement: PreparedStatement, p: List<Any?>) = p.forEachIndexed { i, v ->
        when (v) {
            null -> statement.setNull(i + 1, java.sql.Types.NULL)
            is ByteArray -> statement.setBytes(i + 1, v)
            else -> statement.setObject(i + 1, v)
        }
    }

    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        val compilado = ParametrosSql.compilar(sql, p)
        return synchronized(this) {
            // The null-safe test is true both when no connection exists (null != false) and when
            // it is closed, so the first call connects.
            if (cachedConfig != cfg || cachedConnection?.isClosed != false) {
                cerrar()
                cachedConnection = conectar(cfg)
                cachedConfig = cfg
            }
            try {
                cachedConnection!!.prepareStatement(compilado.sql).use { statement ->
                    statement.queryTimeout = 30
                    bind(statement, compilado.parametros)
                    statement.executeQuery().use { resultSet ->
                        val resultados = mutableListOf<Map<String, Any?>>()
                        val metadatos = resultSet.metaData
                        while (resultSet.next()) {
                            // Callers can read conexion_ok as CONEXION_OK; if two labels differ
                            // only by case, the later column overwrites the earlier one.
                            resultados += TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER).apply {
                                for (i in 1..metadatos.columnCount) {
                                    var valor = resultSet.getObject(i)
                                    // Los datos binarios se devuelven codificados en Base64.
                                    if (valor is ByteArray) valor = Base64.getEncoder().encodeToString(valor)
                                    else if (valor is Blob) valor = try {
                                        // Blob positions start at 1 and the length is narrowed to
                                        // Int; the finally block frees the blob even if reading
                                        // fails.
                                        Base64.getEncoder().encodeToString(valor.getBytes(1, valor.length().toInt()))
                                    } finally { valor.free() }
                                    put(metadatos.getColumnLabel(i), valor)
                                }
                            }
                        }
                        resultados
                    }
                }
            } catch (e: SQLException) {
                if (e.sqlState?.startsWith("08") == true) cerrar()
                throw e
            }
        }
    }

    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val compilado = ParametrosSql.compilar(sql, p)
        return synchronized(this) {
            if (cachedConfig != cfg || cachedConnection?.isClosed != false) {
                cerrar()
                cachedConnection = conectar(cfg)
                cachedConfig = cfg
            }
            val connection = cachedConnection!!
            try {
                connection.prepareStatement(compilado.sql).use { statement ->
                    statement.queryTimeout = 30
                    bind(statement, compilado.parametros)
                    val filas = statement.executeUpdate()
                    // LAST_INSERT_ID is read only for statements starting with insert, on the same
                    // connection because the value is per connection. Other statements, or an
                    // empty result, report id 0.
                    val id = if (sql.trimStart().startsWith("insert", ignoreCase = true)) {
                        connection.createStatement().use { sentencia ->
                            sentencia.executeQuery("SELECT LAST_INSERT_ID()").use { if (it.next()) it.getLong(1) else 0L }
                        }
                    } else 0L
                    ResultadoEjecucionMovil(filas, id)
                }
            } catch (e: SQLException) {
                if (e.sqlState?.startsWith("08") == true) cerrar()
                throw e
            }
        }
    }
}

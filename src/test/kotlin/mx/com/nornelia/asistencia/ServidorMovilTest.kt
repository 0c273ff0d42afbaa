/*
 * Tests the SQL layer directly against the MariaDB, without an activity. It covers
 * ServidorMovilManager with its native client and JDBC fallback, ModuloSqlMovil's error results,
 * all-or-nothing batches and the shared MySqlClient. It also covers host handling in RutaServidor
 * and placeholder rewriting in ParametrosSql.
 */
package mx.com.nornelia.asistencia

import mx.com.nornelia.asistencia.shared.Json
import mx.com.nornelia.asistencia.shared.MySqlClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The SQL library against the MariaDB that scripts/bd.sh prepares. */
class ServidorMovilTest {
    private fun cfg(usuario: String = "checador", clave: String = "checador") =
        ConexionMovil(host = "127.0.0.1", usuario = usuario, clave = clave, baseDatos = "nornelia")
    private val json = """{"host":"127.0.0.1","puerto":3306,"usuario":"checador","clave":"checador","baseDatos":"nornelia"}"""

    @Test fun clienteNativoYRespaldoJdbc() {
        val nativo = ServidorMovilManager()
        assertTrue(nativo.iniciar(cfg()))
        // The native client gives text; JDBC, typed values.
        assertEquals("2", nativo.consultar("SELECT id FROM empleados WHERE nombre=%s", listOf("Beto Pérez")).single()["ID"])
        val jdbc = ServidorMovilManager()
        // Started with the checador_ed account, this manager answers the ? query with the column's
        // own lower-case key and an Int.
        assertTrue(jdbc.iniciar(cfg("checador_ed")))
        assertEquals(2, jdbc.consultar("SELECT id FROM empleados WHERE nombre=?", listOf("Beto Pérez")).single()["id"])
        for (s in listOf(nativo, jdbc)) {
            // The update flips activo, so running it twice leaves the row as it was, and each run
            // reports one affected row.
            repeat(2) { assertEquals(1, s.ejecutar("UPDATE asistencia_credenciales SET activo=1-activo WHERE credencial=%s", listOf("C0FFEE")).filas) }
            s.detener()
            assertFalse(s.estaIniciado)
        }
        assertFalse(ServidorMovilManager().iniciar(cfg(clave = "mala")))
    }

    @Test fun moduloSqlDevuelveErroresEnVezDeExcepciones() {
        val modulo = ModuloSqlMovil(ServidorMovilManager())
        // A manager that was never started yields an error titled "Error de conexión" for both
        // reads and writes.
        assertEquals("Error de conexión", modulo.consultarSQLEx("SELECT 1").error?.titulo)
        assertEquals("Error de conexión", modulo.ejecutarSQLEx("DELETE FROM empleados").error?.titulo)
        val servidor = ServidorMovilManager().also { it.iniciar(cfg()) }
        val conectado = ModuloSqlMovil(servidor)
        assertNull(conectado.consultarSQLEx("SELECT 1 AS uno").error)
        assertTrue(conectado.consultarSQLEx("SELECT * FROM no_existe").error != null)
        assertThrows(SqlMovilException::class.java) { conectado.consultar("SELECT * FROM no_existe") }
    }

    @Test fun loteSeConfirmaOSeDeshaceCompleto() {
        val cliente = MySqlAndroidClient(TransporteSqlAndroid())
        fun alta(tarjeta: String) = mapOf("sql" to "INSERT INTO asistencia_credenciales (idempleado,tipo,credencial,activo) VALUES (?,'RFID',?,1)",
            "parametros" to listOf(9, tarjeta), "error" to "Alta de $tarjeta")
        bd("DELETE FROM asistencia_credenciales WHERE idempleado=9")
        cliente.executeBatch(json, Json.stringify(listOf(alta("L1"), alta("L2"))))
        assertEquals(listOf("L1", "L2"), bd("SELECT credencial FROM asistencia_credenciales WHERE idempleado=9 ORDER BY credencial"))
        val fallo = assertThrows(IllegalStateException::class.java) {
            // L3 is inserted before the failing statement, yet the check below finds only L1 and
            // L2, so the whole batch was undone.
            cliente.executeBatch(json, Json.stringify(listOf(alta("L3"), mapOf("sql" to "INSERT INTO no_existe VALUES (1)", "error" to "Tabla faltante"))))
        }
        // The message starts with the failing statement's own error text, followed by the server's
        // error code.
        assertTrue(fallo.message!!, fallo.message!!.startsWith("Tabla faltante: MySQL no pudo completar la operación (código 1146)"))
        assertEquals(listOf("L1", "L2"), bd("SELECT credencial FROM asistencia_credenciales WHERE idempleado=9 ORDER BY credencial"))
        bd("DELETE FROM asistencia_credenciales WHERE idempleado=9")
    }

    @Test fun clienteCompartidoEjecutaUnaConsulta() {
        // ? and %s are mixed in one statement; the parameters bind in order, 1 to the id and the
        // name to nombre.
        val filas = Json.parse(MySqlClient(TransporteSqlAndroid()).execute(json, "SELECT nombre, NULL AS nada FROM empleados WHERE id=? OR nombre=%s", "[1, \"Beto Pérez\"]", false))
        // A SQL NULL is kept as a null entry rather than left out.
        assertEquals(listOf(mapOf("nombre" to "Ana Administradora", "nada" to null), mapOf("nombre" to "Beto Pérez", "nada" to null)), filas)
    }

    @Test fun rutaServidorReconoceLaNube() {
        assertEquals("::1", RutaServidor.host(" [::1] "))
        assertTrue(RutaServidor.esNorneLiaCloud("db.NUBE.example"))
        assertTrue(RutaServidor.esNorneLiaCloud("nube.example"))
        assertFalse(RutaServidor.esNorneLiaCloud("minube.example"))
        assertFalse(RutaServidor.esNorneLiaCloud("nube.example.mx"))
    }

    @Test fun parametrosSqlRespetanComillasYComentarios() {
        // Markers inside quotes, backticks and comments are left alone. @p0 refers to the first
        // parameter again, which is why "a" appears twice.
        val c = ParametrosSql.compilar("SELECT '?', `%s`, %s /* ? */, @p0 -- ?\n, ? # %s", listOf("a", "b"))
        assertEquals("SELECT '?', `%s`, ? /* ? */, ? -- ?\n, ? # %s", c.sql)
        assertEquals(listOf("a", "a", "b"), c.parametros)
        // preparar rewrites only a standalone %s; one joined to letters, as in x%sy, stays as it
        // is.
        assertEquals("x%sy = ?", ParametrosSql.preparar("x%sy = %s", listOf(1)))
        // Too few or too many parameters for the placeholders are rejected.
        assertThrows(IllegalArgumentException::class.java) { ParametrosSql.compilar("SELECT ?", emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { ParametrosSql.compilar("SELECT ?", listOf(1, 2)) }
    }
}

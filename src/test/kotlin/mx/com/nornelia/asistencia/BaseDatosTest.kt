/*
 * Runs end-to-end scenarios through Terminal against a live MariaDB. Each test builds a new
 * Terminal, saves connection "a", then drives pages, admin entry and direct calls. It checks the
 * page text and, through bd and enviado, the rows that reach the server. Port 1 makes the server
 * unreachable. Renaming asistencia_eventos makes sends fail while records are still kept on the
 * device.
 */
package mx.com.nornelia.asistencia

import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Connections, administration, terminal settings, employees download, clocking in, sending and history against the MariaDB that scripts/bd.sh prepares. */
@RunWith(RobolectricTestRunner::class)
class BaseDatosTest {
    @Test fun conexionSeGuardaSeEditaYSeUsa() {
        val t = Terminal()
        assertContiene(t.linea(conexion("a")), "## Registra tu jornada")
        // Editing reopens the form filled from the saved connection, with its id carried in a
        // hidden field.
        assertContiene(t.linea("conexionEditar {\"id\":\"a\"}"), "campo host (text) = 127.0.0.1", "campo id (hidden) = a")
        t.administrar()
        assertContiene(t.linea("conexiones {}"), "## Prueba a", "[Conectar] conexionUsar {\"id\":\"a\"}")
        assertContiene(t.linea("conexionUsar {\"id\":\"a\"}"), "## Registra tu jornada")
        assertContiene(t.linea(conexion("caido", puerto = 1)), "! No hay conexión ni empleados descargados para este servidor")
        // The refused connection does not replace the one in use.
        assertContiene(t.llamar("get", """{"key":"active"}"""), "\"value\":\"a\"")
        assertContiene(t.administrar(), "formulario terminalGuardar")
    }

    @Test fun administradorYBloqueoTrasCincoFallos() {
        val t = Terminal()
        t.linea(conexion("a"))
        assertContiene(t.administrar("2222"), "! Se requiere administrador")
        // 9999 belongs to nobody, while 2222 is a known employee without admin rights, and the two
        // lines give different errors.
        assertContiene(t.administrar("9999"), "! Clave no válida o repetida")
        assertContiene(t.administrar("1111"), "formulario terminalGuardar")
        t.linea("adminSalir {}")
        // After four more failed tries, even the correct PIN 1111 is refused with a wait.
        repeat(4) { t.administrar("9999") }
        assertContiene(t.administrar("1111"), "! Espera un minuto antes de volver a intentar")
    }

    @Test fun terminalSeGuardaYSeMuestra() {
        val t = Terminal()
        t.linea(conexion("a"))
        t.administrar()
        assertContiene(t.linea("terminalGuardar {\"empresa\":\"3\",\"bodega\":\"7\"}"), "Terminal guardada", "campo empresa (number) = 3", "campo bodega (number) = 7")
        t.linea("adminSalir {}")
        assertContiene(t.administrar(), "campo empresa (number) = 3", "campo bodega (number) = 7")
    }

    @Test fun empleadosDescargadosPermitenTrabajarSinServidor() {
        val t = Terminal()
        t.linea(conexion("a"))
        t.administrar()
        assertContiene(t.linea("catalogo {}"), "Empleados y tarjetas actualizados")
        // The same id on port 1 is kept and falls back to the downloaded copy, instead of being
        // refused like "caido" in the first test.
        assertContiene(t.linea(conexion("a", puerto = 1)), "Servidor fuera de línea. Continuarás con la copia descargada")
        assertEquals(2, JSONObject(t.llamar("auth", """{"pin":"2222","scope":"a"}""")).getInt("id"))
        // Carla's stored code ends in a line break, as the server's PIN query allows for.
        assertEquals(3, JSONObject(t.llamar("auth", """{"pin":"3333","scope":"a"}""")).getInt("id"))
        assertEquals("Beto Pérez", JSONObject(t.llamar("tarjeta", """{"codigo":"04A1B2C3","scope":"a"}""")).getString("nombre"))
        // As on the server, the card's letter case does not matter.
        assertEquals(2, JSONObject(t.llamar("tarjeta", """{"codigo":"04a1b2c3","scope":"a"}""")).getInt("id"))
        assertContiene(t.llamar("auth", """{"pin":"4444","scope":"a"}"""), "! Clave o tarjeta no encontrada")
        assertContiene(t.llamar("tarjeta", """{"codigo":"C0FFEE","scope":"a"}"""), "! Tarjeta no registrada o inactiva")
        // The roster lasts seven days.
        val copia = JSONObject(JSONObject(t.llamar("get", """{"key":"roster_a"}""")).getString("value")).put("vence", "2020-01-01T00:00:00Z")
        t.llamar("set", JSONObject().put("key", "roster_a").put("value", copia.toString()).toString())
        assertContiene(t.llamar("auth", """{"pin":"2222","scope":"a"}"""), "! Actualiza los empleados; la copia sin conexión venció")
    }

    @Test fun registroSeGuardaSeEnviaYSeComprueba() {
        val t = Terminal()
        t.linea(conexion("a"))
        val evento = t.registrar("a", 2)
        // The device also keeps the record under evento_ plus its uuid, and the server row holds
        // exactly its huella_payload.
        val guardado = JSONObject(t.llamar("get", """{"key":"evento_${JSONObject(evento).getString("uuid")}"}"""))
        assertEquals(listOf(JSONObject(guardado.getString("value")).getString("huella_payload")), enviado(evento))
        // An identical ENTRADA right after the first is refused, while a SALIDA for the same
        // employee is accepted.
        assertContiene(t.registrar("a", 2), "! Ese movimiento acaba de registrarse")
        assertContiene(t.registrar("a", 2, "SALIDA"), "\"uuid\"")
        t.administrar()
        assertContiene(t.linea("historial {}"), "| Empleado 2 |", "| ENTRADA | Enviado |", "| SALIDA | Enviado |")
    }

    @Test fun pendientesSeEnvianConElBotonAlIniciarYCadaMinuto() {
        val t = Terminal()
        t.linea(conexion("a"))
        // Records saved while the server's table is away, the last one checked unsent and given back.
        fun pendiente(vararg ids: Int) = bd("RENAME TABLE asistencia_eventos TO eventos_fuera").let { ids.map { t.registrar("a", it) } }
            .also { bd("RENAME TABLE eventos_fuera TO asistencia_eventos") }.last().also { assertEquals(emptyList<String>(), enviado(it)) }
        // More than the 100 records one pass sends: the button sends them all.
        val boton = pendiente(*IntArray(100) { 2 + it % 2 }, 1)
        t.administrar()
        assertContiene(t.linea("historial {}"), "Guardado · pendiente de envío")
        assertContiene(t.linea("sincronizar {}"), "Registros enviados y comprobados.")
        assertEquals(1, enviado(boton).size)
        val minuto = pendiente(2)
        // Advancing the main looper by a minute starts the periodic send, and esperar lets it
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        t.esperar()
        assertEquals(1, enviado(minuto).size)
        val inicio = pendiente(3)
        // A new Terminal starts MainActivity again, and its startup sends the pending record.
        assertContiene(Terminal().salida(), "## Registra tu jornada")
        assertEquals(1, enviado(inicio).size)
    }
}

/*
 * Covers licence refusal and plan purchase, the published version and its download link, and a
 * cloud connection whose reads and writes reach the same MariaDB. It also covers owners' group
 * lookup while hosts listed in ServiciosStub.caidos are down.
 */
package mx.com.nornelia.asistencia

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Licence, plans and subscription, the published version, the cloud SQL module and the owners' groups, through the HTTPS stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServiciosTest {
    @Test fun licenciaRechazadaPlanesYSuscripcion() {
        val t = Terminal()
        t.linea(conexion("a"))
        // Without a licence, choosing ENTRADA shows the error and stays on the main screen.
        assertContiene(t.linea("elegir {\"accion\":\"ENTRADA\"}"), "! Actualiza la licencia antes de registrar asistencia", "## Registra tu jornada")
        assertContiene(t.linea("licencia {}"), "ID: CEL-", "[Actualizar licencia] licenciaActualizar {}")
        assertContiene(t.linea("licenciaActualizar {}"), "No hay licencia activa para el dispositivo CEL-")
        assertContiene(t.linea("licenciaPlanes {}"), "## Plan mensual · 1 checador", "199.00 MXN", "campo tipo_plan (hidden) = ANUAL")
        assertContiene(t.linea("planElegir {\"tipo_plan\":\"MENSUAL\",\"email\":\"\"}"), "! Captura un correo válido")
        // A valid email opens the payment page through a VIEW intent rather than in the WebView.
        assertContiene(t.linea("planElegir {\"tipo_plan\":\"MENSUAL\",\"email\":\"ana@empresa.example\"}"),
            "→ actividad android.intent.action.VIEW https://www.checador.example/pago/")
        // Opening the payment page does not by itself grant a licence.
        assertContiene(t.linea("elegir {\"accion\":\"ENTRADA\"}"), "! Actualiza la licencia antes de registrar asistencia")
    }

    @Test fun versionPublicadaYEnlaceDelApk() {
        val t = Terminal()
        val version = t.linea("actualizar {}")
        assertContiene(version, "Publicada: 1.0.1", "[Descargar APK publicado] abrir {\"url\":\"https://checador.example/descargas/checadorasistencia-1.0.1.apk\"}")
        assertContiene(t.linea("abrir {\"url\":\"https://checador.example/descargas/checadorasistencia-1.0.1.apk\"}"),
            "→ actividad android.intent.action.VIEW https://checador.example/descargas/checadorasistencia-1.0.1.apk")
    }

    @Test fun conexionEnLaNubeConsultaYGuardaPorElModuloSql() {
        val t = Terminal()
        assertContiene(t.linea(conexion("nube", puerto = 3307, host = "db.nube.example", tipo = "NUBE")), "## Registra tu jornada")
        assertEquals("Beto Pérez", JSONObject(t.llamar("auth", """{"pin":"2222","scope":"nube"}""")).getString("nombre"))
        // A record made over the cloud connection lands in asistencia_eventos of the same database
        // that bd reads.
        assertEquals(1, enviado(t.registrar("nube", 2)).size)
    }

    @Test fun grupoDePropietarios() {
        ServiciosStub.iniciar()
        val servicio = RemoteSqlMovilService(HttpJsonUrl())
        val grupo = servicio.resolverGrupo(7)
        // Group 7 resolves to the cloud host on port 3307.
        assertEquals(listOf("NUBE", "db.nube.example", "3307", "nornelia"), listOf(grupo.tipo, grupo.host, "${grupo.puerto}", grupo.baseDatos))
        ServiciosStub.caidos += "www.nube.example"
        try {
            assertEquals("db.nube.example", servicio.resolverGrupo(7).host)
            ServiciosStub.caidos += "www.cliente.example"
            assertThrows(SqlMovilException::class.java) { servicio.resolverGrupo(7) }
        } finally { ServiciosStub.caidos.clear() }
        val desconocido = assertThrows(SqlMovilException::class.java) { servicio.resolverGrupo(8) }
        // An unknown group gives a message meant for the user, not a generic failure.
        assertEquals("No se encontró un grupo activo con ese número.", desconocido.message)
    }
}

/*
 * Exercises face enrolment and recognition through Terminal, answering each camera request with an
 * image from ejemplos/. identificar starts a capture that does not enrol, feeds it the pictures,
 * and passes the returned descriptors with scope "a" to faceResult.
 */
package mx.com.nornelia.asistencia

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Face enrolment, identification and removal, with the example pictures in ejemplos/ as the camera's answers. */
@RunWith(RobolectricTestRunner::class)
class RostroTest {
    /**
     * Each foto line returns the notes and page text after that picture, and they are joined so a
     * test can search them all at once.
     */
    private fun Terminal.fotos(vararg caras: String) = caras.joinToString("\n") { linea("foto ejemplos/cara-$it.png") }
    private fun Terminal.identificar(vararg caras: String): String {
        llamar("faceStart", "{\"enrolar\":false}")
        fotos(*caras)
        return llamar("faceResult", JSONObject(rostroDevuelto).put("scope", "a").toString())
    }

    @Test fun seRegistraSeReconoceYSeRetira() {
        val t = Terminal()
        t.linea(conexion("a"))
        t.administrar()
        t.linea("catalogo {}")
        assertTrue(t.linea("rostroAlta {\"id\":\"3\"}").contains("! Registra primero el aviso y la autorización biométrica vigente"))
        assertTrue(t.linea("rostroAlta {\"id\":\"2\"}").contains("→ RostroActivity"))
        // The repeated a1 is rejected as too close to the first capture, so a2 completes the two
        // captures.
        val alta = t.fotos("a1", "a1", "a2")
        assertTrue(alta, alta.contains("(aviso) Mueve ligeramente la cabeza") && alta.contains("Rostro registrado en este equipo. No se guardaron fotos."))
        assertEquals("Beto Pérez", JSONObject(t.identificar("a3", "a1")).getString("nombre"))
        // Pictures of another person stay above the distance threshold.
        assertTrue(t.identificar("b", "b2").startsWith("! Rostro no reconocido en este equipo"))
        // Offline, the downloaded roster decides.
        t.linea(conexion("a", puerto = 1))
        assertEquals(2, JSONObject(t.identificar("a2", "a3")).getInt("id"))
        t.linea(conexion("a"))
        t.administrar()
        assertTrue(t.linea("rostroBaja {\"id\":\"2\"}").contains("Rostro retirado de este equipo"))
        // After rostroBaja, the same pictures that matched before are no longer recognised.
        assertTrue(t.identificar("a3", "a1").startsWith("! Rostro no reconocido"))
    }

    @Test fun camaraCanceladaNoDevuelveRostro() {
        val t = Terminal()
        t.llamar("faceStart", "{\"enrolar\":false}")
        t.foto(null)
        // A cancelled camera finishes RostroActivity without a rostro extra.
        assertEquals(null, t.rostroDevuelto)
    }
}

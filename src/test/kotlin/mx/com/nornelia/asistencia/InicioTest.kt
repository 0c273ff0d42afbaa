/*
 * Checks the first start without any connection. It covers the connection list, the new-connection
 * form with port 3306 and the manual. atras, the system back button and menu each return the same
 * text as the first page, and cerrarApp finishes the activity.
 */
package mx.com.nornelia.asistencia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Test fun primerInicioMuestraConexionesFormularioManualYVuelve() {
        val t = Terminal()
        val conexiones = t.salida()
        assertTrue(conexiones, conexiones.contains("[＋ Nueva conexión] conexionNueva {}"))
        val formulario = t.linea("conexionNueva {}")
        assertTrue(formulario, formulario.contains("formulario conexionGuardar") && formulario.contains("campo puerto (number) = 3306"))
        assertTrue(t.linea("manual {}").contains("## Manual del checador"))
        assertEquals(conexiones, t.linea("atras {}"))
        t.linea("manual {}")
        t.app.onBackPressedDispatcher.onBackPressed()
        t.esperar()
        assertEquals(conexiones, t.salida())
        assertEquals(conexiones, t.linea("menu {}"))
        t.linea("cerrarApp {}")
        assertTrue(t.app.isFinishing)
    }
}

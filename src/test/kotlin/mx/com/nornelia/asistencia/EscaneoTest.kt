package mx.com.nornelia.asistencia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A connection from its encrypted QR, and cards read by the camera scanner or NFC. */
@RunWith(RobolectricTestRunner::class)
class EscaneoTest {
    // 127.0.0.1|nornelia|3306|checador|checador||LOCAL and db.nube.example|nornelia|0|checador|checador||NUBE, encrypted.
    private val local = "ABEiM0RVZneImaq7zN3u/9MqnYv2Os+eqC4pw80bL03FtZXt+wUE3L8Gl3tVR40IH3oBmKAESLZGcrJEuzI/nRRTSeLd7TvipBbR/VUGHt8="
    private val nube = "ABEiM0RVZneImaq7zN3u/6efQPNjISClF7/0H3QzlZGaum+emDfV06w1zvB/RmaJRapUdhb6jtP+mJPk4rPey0+gWIVwe+/HAliT4wScc40="

    @Test fun qrDeConexionLlenaElFormulario() {
        val t = Terminal()
        assertContiene(t.linea("escanearConexion {}"), "→ QrCaptureActivity (capture_qr)")
        assertContiene(t.linea("qr $local"), "campo host (text) = 127.0.0.1", "campo tipo (hidden) = LOCAL", "campo usuario (text) = checador", "campo baseDatos (text) = nornelia")
        t.linea("escanearConexion {}")
        assertContiene(t.linea("qr $nube"), "campo host (text) = db.nube.example", "campo tipo (hidden) = NUBE", "campo puerto (number) = 3307")
        t.linea("escanearConexion {}")
        assertContiene(t.linea("qr ${local.dropLast(24)}"), "! El QR no es una conexión NorneLia válida.")
    }

    @Test fun tarjetaLeidaPorNfcOCamaraEnLaConfiguracion() {
        val t = Terminal()
        t.linea(conexion("a"))
        t.administrar()
        assertContiene(t.linea("nfc 04A1B2C3"), "Tarjeta leída: 04A1B2C3", "formulario terminalGuardar")
        t.linea("leerTarjeta {}")
        t.girar()
        assertContiene(t.linea("qr EMP-0042"), "Tarjeta leída: EMP-0042")
        // The lookup that such a read starts on the identification screen, which the licence check keeps closed.
        assertContiene(t.llamar("tarjeta", """{"codigo":"04A1B2C3","scope":"a"}"""), "Beto Pérez")
    }
}

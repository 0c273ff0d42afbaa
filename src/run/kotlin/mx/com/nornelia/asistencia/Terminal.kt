/*
 * Drives MainActivity under Robolectric from one-line script commands and reports each step as
 * text. linea dispatches the command. esperar lets the worker and the main looper settle, and it
 * notes new toasts, dialogs and started activities in avisos. salida saves the page HTML and
 * returns those notes followed by the page text. Started scanner and face activities are kept in
 * escaner, rostro and camara, so a later qr or foto line can answer the request that is waiting.
 */
package mx.com.nornelia.asistencia

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import com.google.zxing.client.android.Intents
import java.io.File
import java.util.concurrent.Callable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity created under Robolectric, with this class playing the page's part: actions go
 * through the WebView's "NorneLia" interface as the page script sends them, and the devices'
 * results come back the way Android delivers them (activity results, the NFC reader callback).
 */
class Terminal {
    val controlador = Robolectric.buildActivity(MainActivity::class.java)
    val app: MainActivity
    private val web: WebView
    private val avisos = mutableListOf<String>()
    /**
     * The last dialog and toast already reported are compared by identity, so each one is noted
     * only once.
     */
    private var dialogo: AlertDialog? = null
    private var aviso: Toast? = null
    /**
     * The scanner's launch intent, needed so the qr result reaches the request that started it.
     */
    private var escaner: Intent? = null
    /**
     * The intent that opened RostroActivity, together with that activity, so its result can go
     * back to MainActivity's matching request.
     */
    private var rostro: Pair<Intent, Activity>? = null
    private var camara: Intent? = null
    /** The "rostro" extra RostroActivity finished with last. */
    var rostroDevuelto: String? = null
    private var paso = 0

    init {
        ServiciosStub.iniciar()
        // This device has an NFC reader, and its user lets the app use the camera.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        app = controlador.setup().get()
        // The WebView is taken as the first child of the content view, and the cast fails if the
        // layout puts something else there.
        web = app.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        esperar()
    }

    /** One line of a script: `action {json}`, `call OP {json}`, `qr TEXT`, `nfc HEX` or `foto FILE`. */
    fun linea(texto: String): String {
        val orden = texto.substringBefore(' ')
        val resto = texto.substringAfter(' ', "").trim()
        when (orden) {
            "call" -> return (listOf(llamar(resto.substringBefore(' '), resto.substringAfter(' ', "{}"))) + avisos)
                .joinToString("\n").also { avisos.clear() }
            "qr" -> shadowOf(app).receiveResult(escaner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, resto))
            "nfc" -> shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(
                Tag.createMockTag(resto.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), intArrayOf(), arrayOf(), 0L))
            "foto" -> foto(BitmapFactory.decodeFile(resto)?.let { Intent().putExtra("data", it) })
            else -> evento(orden, resto.ifBlank { "{}" })
        }
        esperar()
        return salida()
    }

    fun evento(accion: String, json: String = "{}") {
        val puente = shadowOf(web).getJavascriptInterface("NorneLia")
        puente.javaClass.getMethod("event", String::class.java, String::class.java).apply { isAccessible = true }.invoke(puente, accion, json)
    }

    /** MainActivity.call on the worker, where the engine calls it; an error gives "! message". */
    fun llamar(op: String, json: String): String = try {
        // Runs on app.worker and blocks for the answer; an exception thrown inside arrives wrapped
        // in ExecutionException.
        app.worker.submit(Callable { app.call(op, json) }).get()
    } catch (e: java.util.concurrent.ExecutionException) {
        "! ${e.cause?.message}"
    } finally { esperar() }

    /** The camera's answer to RostroActivity: a picture, or null when cancelled. */
    fun foto(datos: Intent?) {
        val (pedido, actividad) = rostro ?: error("RostroActivity no está abierta")
        // The result goes to the camera intent that RostroActivity started, so its
        // TakePicturePreview callback receives the bitmap or null.
        shadowOf(actividad).receiveResult(camara, if (datos == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, datos)
        // When RostroActivity is not finishing, it has asked the camera again, and that new
        // request is kept for the next picture.
        if (actividad.isFinishing) {
            rostro = null
            rostroDevuelto = shadowOf(actividad).resultIntent?.getStringExtra("rostro")
            avisos += "→ RostroActivity terminó" + (rostroDevuelto
                ?.let { " con ${org.json.JSONObject(it).getJSONArray("descriptors").length()} descriptores" } ?: " sin datos")
            // Hands RostroActivity's result code and intent to MainActivity's request for it, the
            // way Android delivers them when an activity finishes.
            shadowOf(app).receiveResult(pedido, shadowOf(actividad).resultCode, shadowOf(actividad).resultIntent)
        } else camara = shadowOf(actividad).nextStartedActivity
    }

    /** Lets the worker and the main looper finish, then notes dialogs and started activities. */
    fun esperar() {
        // Three rounds let work passed from the worker to the main looper and back complete; each
        // round first waits for the tasks already queued on the worker.
        repeat(3) {
            app.worker.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        ShadowToast.getLatestToast()?.takeIf { it !== aviso }?.let { aviso = it; avisos += "(aviso) " + ShadowToast.getTextOfLatestToast() }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialogo && it.isShowing }?.let {
            dialogo = it
            avisos += "! " + shadowOf(it).message
            it.dismiss()
        }
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            when (i.component?.className) {
                QrCaptureActivity::class.java.name -> {
                    escaner = i
                    // The scanner is created and torn down at once; its answer comes later from a
                    // qr line.
                    Robolectric.buildActivity(QrCaptureActivity::class.java, i).setup().pause().stop().destroy()
                    avisos += "→ QrCaptureActivity (capture_qr): responde con «qr TEXTO»"
                }
                RostroActivity::class.java.name -> {
                    val actividad = Robolectric.buildActivity(RostroActivity::class.java, i).setup().get()
                    rostro = i to actividad
                    camara = shadowOf(actividad).nextStartedActivity
                    avisos += "→ RostroActivity, cámara ${camara?.action}: responde con «foto ARCHIVO»"
                }
                else -> avisos += "→ actividad ${i.action} ${i.dataString.orEmpty()}"
            }
        }
    }

    fun pagina(): String = shadowOf(web).lastLoadDataWithBaseURL?.data.orEmpty()

    /** The page shown, as text, after the dialogs and activities since the last step; its HTML goes to target/paginas/. */
    fun salida(): String {
        val html = pagina()
        File("target/paginas").apply { mkdirs() }.resolve("%03d.html".format(++paso)).writeText(html)
        val texto = (avisos + texto(html)).joinToString("\n")
        avisos.clear()
        return texto
    }

    companion object {
        /**
         * Turns tags into spaces and decodes five entities, with &amp; last so that "&amp;lt;"
         * stays "&lt;". It then collapses spaces and tabs but keeps line breaks.
         */
        private fun limpio(s: String) = s.replace(Regex("<[^>]+>"), " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replace(Regex("[ \\t]+"), " ").trim()

        /**
         * Only single-quoted attributes are read.
         */
        private fun atributos(s: String) = Regex("([\\w-]+)='([^']*)'").findAll(s).associate { it.groupValues[1] to limpio(it.groupValues[2]) }

        /** Title, notes, table rows, buttons with data-action and data-json, forms with their fields. */
        fun texto(html: String): String {
            // Without an h1, both substring calls keep the whole HTML, so the title becomes the
            // page's full text.
            val out = mutableListOf("# " + limpio(html.substringAfter("<h1>").substringBefore("</h1>")))
            // Only the part between </nav> and </main> is read; a page without </nav> is read
            // whole.
            val main = html.substringAfter("</nav>").substringBefore("</main>")
            // Matches come in document order, and the group that is non-empty decides which kind
            // of line is written.
            Regex("(?s)<h2>(.*?)</h2>|<p class='muted'>(.*?)</p>|<tr[^>]*>(.*?)</tr>|<button([^>]*)>(.*?)</button>|<form ([^>]*)>|<input ([^>]*)>")
                .findAll(main).forEach { m ->
                    val g = m.groupValues
                    out += when {
                        g[1].isNotEmpty() -> "## " + limpio(g[1])
                        g[2].isNotEmpty() -> limpio(g[2]).lines().joinToString("\n") { "   $it" }
                        g[3].isNotEmpty() -> "   | " + Regex("<t[dh]>(.*?)</t[dh]>").findAll(g[3]).joinToString(" | ") { limpio(it.groupValues[1]) } + " |"
                        g[5].isNotEmpty() -> atributos(g[4]).let { a ->
                            "   [" + limpio(g[5]) + "]" + (a["data-action"]?.let { " $it ${a["data-json"]}" } ?: " (enviar)")
                        }
                        g[6].isNotEmpty() -> "   formulario " + atributos(g[6])["data-action"]
                        else -> atributos(g[7]).let { "     campo ${it["name"]} (${it["type"]}) = ${it["value"].orEmpty()}" }
                    }
                }
            return out.joinToString("\n")
        }
    }
}

/*
 * Hosts a WebView check-in interface and serves as the Plataforma bridge through which the shared
 * AppEngine reaches the device and the server. Page events, scan and face results, NFC reads and
 * back presses all pass through dispatch onto one worker thread. The engine's answer is either new
 * HTML to load or null, in which case only the page's busy indicator is cleared. The engine's
 * calls into call run queries on the mobile server, read and write SecureStore, or fall back to
 * RegistroLocal when the server cannot be reached. A main-thread timer retries the active
 * connection's pending records every minute, and onCreate must set up store, local and engine
 * before the first dispatch.
 */
package mx.com.nornelia.asistencia

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import mx.com.nornelia.asistencia.shared.AppEngine
import mx.com.nornelia.asistencia.shared.Plataforma
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity(), Plataforma {
    private lateinit var web: WebView
    private lateinit var engine: AppEngine
    private lateinit var local: RegistroLocal
    /**
     * Engine events, retries, syncs and shutdown work all queue here, so they run one at a time in
     * submission order. Anything in call that touches the UI is posted with runOnUiThread.
     */
    internal val worker = Executors.newSingleThreadExecutor()
    private val server = ServidorMovilManager()
    internal lateinit var store: SecureStore
    /**
     * Written by the "scan" operation before the scanner opens and read when its result returns.
     * "conexion" sends a conexionQr event keyed texto; any other value sends codigoEscaneado keyed
     * codigo.
     */
    private var scanPurpose = "conexion"
    /**
     * Employee row kept between faceStart and faceResult. faceResult clears it, so each enrollment
     * consumes one capture and any later result is handled as identification.
     */
    private var faceEnrollment: JSONObject? = null
    private val face = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A capture that returns no rostro extra, such as a cancelled one, raises no event.
        it.data?.getStringExtra("rostro")?.let { data -> dispatch("rostroResultado", data) }
    }
    private val scanner = registerForActivityResult(ScanContract()) {
        it.contents?.let { code ->
            val event = if (scanPurpose == "conexion") "conexionQr" else "codigoEscaneado"
            val key = if (scanPurpose == "conexion") "texto" else "codigo"
            dispatch(event, JSONObject().put(key, code).toString())
        }
    }
    internal val timer = Handler(Looper.getMainLooper())

    // Periodically retries sending pending records
    private val retry = object : Runnable {
        override fun run() {
            val scope = store.get("active")
            // A blank "active" value means no connection is selected, so nothing is sent. Failures
            // are swallowed so the cycle keeps going.
            if (scope.isNotBlank()) worker.execute { runCatching { syncActive(scope) } }
            // The task reposts itself to keep a 60-second cycle until onDestroy removes it.
            timer.postDelayed(this, 60_000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        store = SecureStore(this)
        local = RegistroLocal(this, store)
        engine = AppEngine(this)
        web = WebView(this).apply {
            // JavaScript must stay on for the bridge below. File and content access are off, and
            // mixed content is refused.
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The page calls NorneLia.event(action, json). These calls arrive off the UI thread
            // and go straight to dispatch.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun event(action: String, json: String) = dispatch(action, json)
            }, "NorneLia")
            webViewClient = object : WebViewClient() {}
        }
        setContentView(web)
        // Pads the WebView by the system bar insets so the page is not drawn beneath the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(web) { view, insets ->
            val info = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(info.left, info.top, info.right, info.bottom); insets
        }
        // Back presses become an "atras" event, so the engine decides what back means instead of
        // the activity closing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = dispatch("atras", "{}")
        })
        // The first event renders the opening page.
        dispatch("inicio", "{}")
        timer.postDelayed(retry, 60_000)
    }

    private fun dispatch(action: String, payload: String) {
        worker.execute {
            try {
                val html = engine.event(action, payload)
                runOnUiThread {
                    // The activity may be destroyed while the worker runs, so the WebView is only
                    // touched if it is still alive.
                    if (!isDestroyed) {
                        // A non-null result replaces the whole page under a fixed https base URL.
                        if (html != null) web.loadDataWithBaseURL("https://app.checador.example/", html, "text/html", "UTF-8", null)
                        else web.evaluateJavascript("busy(false)", null)
                    }
                }
            } catch (e: Exception) {
                // Only the two login actions count toward the lockout. For example, with 4
                // failures stored, a fifth stores auth_lock = now + 60000 ms and resets the
                // counter to 0. The "auth" operation then refuses attempts until that time.
                if (action in listOf("identificar", "adminEntrar")) {
                    val failures = (store.get("auth_failed").toIntOrNull() ?: 0) + 1
                    store.set("auth_failed", failures.toString())
                    if (failures >= 5) {
                        store.set("auth_lock", (System.currentTimeMillis() + 60_000).toString())
                        store.set("auth_failed", "0")
                    }
                }
                runOnUiThread {
                    if (!isDestroyed) {
                        web.evaluateJavascript("busy(false)", null)
                        // The exception message is shown as the user-facing error.
                        AlertDialog.Builder(this).setTitle("Checador de empleados")
                            .setMessage(e.message ?: "No se pudo completar").setPositiveButton("Aceptar", null).show()
                    }
                }
            }
        }
    }

    /**
     * Builds the id once and caches it. It hashes ANDROID_ID, or a random UUID when that is null,
     * together with a fixed suffix using SHA-256. It keeps the first 12 uppercase hex characters
     * behind "CEL-". Once stored, the cached value is returned unchanged.
     */
    private fun device(): String {
        var id = store.get("device")
        if (id.isBlank()) {
            val source = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: UUID.randomUUID().toString()
            id = "CEL-" + MessageDigest.getInstance("SHA-256").digest("$source|ChecadorMovil".toByteArray()).joinToString("") { "%02X".format(it) }.take(12)
            store.set("device", id)
        }
        return id
    }

    internal fun syncActive(scope: String) {
        // The connection starts lazily from the saved profile whose id equals scope. It throws if
        // no profile matches or the server will not start.
        if (!server.estaIniciado) {
            val profiles = JSONArray(store.get("profiles"))
            val selected = (0 until profiles.length()).map { index -> profiles.getJSONObject(index) }
                .firstOrNull { item -> item.optString("id") == scope }
                ?: throw IllegalStateException("Selecciona conexión")
            if (!server.iniciar(ConexionMovil.leer(selected).validar())) {
                throw IllegalArgumentException("Servidor fuera de línea")
            }
        }
        // Each pass sends up to 100 records; passes repeat until none is left.
        while (local.sync(scope, server) > 0) Unit
    }

    /**
     * Runs one engine request by name and returns JSON, or "{}" when there is nothing to report.
     * Failures are thrown as exceptions carrying messages meant for the user.
     */
    override fun call(operation: String, payload: String): String {
        val input = JSONObject(payload)

        fun args(params: JSONObject): List<Any?> = (params.optJSONArray("params") ?: JSONArray()).let { array ->
            (0 until array.length()).map { index -> array.get(index).let { if (it == JSONObject.NULL) null else it } }
        }

        // Each %s in the SQL pairs with one argument, in order.
        fun query(sql: String, vararg params: Any?) = server.consultar(sql, params.toList())

        fun obj(row: Map<String, Any?>) = JSONObject(row)

        return when (operation) {
            "iniciar" -> {
                // On failure the saved configuration is kept, and the message points to checking
                // offline with a cached roster.
                require(server.iniciar(ConexionMovil.leer(input).validar())) {
                    "Servidor fuera de línea. La configuración queda guardada; usa una copia vigente de empleados para checar sin red."
                }
                "{}"
            }
            "uuid" -> JSONObject().put("id", UUID.randomUUID().toString()).toString()
            "scan" -> {
                scanPurpose = input.getString("purpose")
                // The scanner must be launched from the UI thread.
                runOnUiThread {
                    scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                        .setPrompt("Lee el código").setBeepEnabled(false).setCaptureActivity(QrCaptureActivity::class.java))
                }
                "{}"
            }
            "conexionQr" -> ConexionQrCrypto.desencriptar(input.getString("texto")).let(ConexionQrCrypto::interpretar).json().toString()
            "external" -> Uri.parse(input.getString("url")).also { require(it.scheme == "https") }
                .let { runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, it)) } }.let { "{}" }
            "device" -> JSONObject().put("id", device()).toString()
            "get" -> JSONObject().put("value", store.get(input.getString("key"))).toString()
            "set" -> store.set(input.getString("key"), input.getString("value")).let { "{}" }
            "finish" -> runOnUiThread { finish() }.let { "{}" }
            "now" -> JSONObject().put("fecha", LocalDate.now().toString()).toString()
            "historial" -> local.historial(input.getString("scope")).toString()
            "offlineReady" -> JSONObject().put("ready", store.get("roster_" + input.getString("scope")).isNotBlank()).toString()
            "sync" -> syncActive(input.getString("scope")).let { "{}" }
            "catalogo" -> {
                // Names default to empty and levels to 999. biometria is true only when the
                // employee's latest agreement allows biometrics and is in force today. Employee
                // 10000 is excluded.
                val employees = query("SELECT e.id,IFNULL(e.nombre,'') nombre,IFNULL(e.nivacc,999) nivel,CAST(AES_DECRYPT(e.codigo,'AES_KEY_PLACEHOLDER') AS CHAR) pin,EXISTS(SELECT 1 FROM asistencia_acuerdos a WHERE a.id=(SELECT MAX(z.id) FROM asistencia_acuerdos z WHERE z.idempleado=e.id) AND a.permite_biometria=1 AND a.vigente_desde<=CURDATE() AND (a.vigente_hasta IS NULL OR a.vigente_hasta>=CURDATE())) biometria FROM empleados e WHERE e.NoActivado=0 AND e.id<>10000")
                val cards = query("SELECT c.idempleado,c.credencial FROM asistencia_credenciales c JOIN empleados e ON e.id=c.idempleado WHERE c.tipo='RFID' AND c.activo=1 AND e.NoActivado=0")
                // The cached employees and RFID cards are what offline auth and the face checks
                // fall back on.
                local.cache(input.getString("scope"), employees, cards).let { "{}" }
            }
            "faceStart" -> {
                faceEnrollment = null
                if (input.optBoolean("enrolar")) {
                    // Enrollment is allowed only for an active employee whose latest agreement
                    // permits biometrics today. Anything else returns zero rows and fails the
                    // check below.
                    val rows = query("SELECT e.id,e.nombre FROM empleados e WHERE e.id=%s AND e.NoActivado=0 AND EXISTS(SELECT 1 FROM asistencia_acuerdos a WHERE a.id=(SELECT MAX(z.id) FROM asistencia_acuerdos z WHERE z.idempleado=e.id) AND a.permite_biometria=1 AND a.vigente_desde<=CURDATE() AND (a.vigente_hasta IS NULL OR a.vigente_hasta>=CURDATE()))", input.getLong("id"))
                    require(rows.size == 1) { "Registra primero el aviso y la autorización biométrica vigente en el sistema" }
                    faceEnrollment = obj(rows.single())
                }
                runOnUiThread { face.launch(Intent(this, RostroActivity::class.java)) }.let { "{}" }
            }
            "faceResult" -> {
                val scope = input.getString("scope")
                val descriptors = input.getJSONArray("descriptors")
                val faces = RostrosLocales(store)
                val enrollment = faceEnrollment
                faceEnrollment = null
                if (enrollment != null) {
                    // Stores the captured descriptors for this scope under the selected employee.
                    faces.guardar(scope, enrollment, descriptors)
                    JSONObject().put("enrolado", true).toString()
                } else {
                    val match = faces.identificar(scope, descriptors)
                    // null when the server can't be queried; the local roster decides then
                    val active = try {
                        query("SELECT e.id,e.nombre FROM empleados e WHERE e.id=%s AND e.NoActivado=0 AND EXISTS(SELECT 1 FROM asistencia_acuerdos a WHERE a.id=(SELECT MAX(z.id) FROM asistencia_acuerdos z WHERE z.idempleado=e.id) AND a.permite_biometria=1 AND a.vigente_desde<=CURDATE() AND (a.vigente_hasta IS NULL OR a.vigente_hasta>=CURDATE()))", match.getLong("id"))
                    } catch (e: Exception) {
                        null
                    }
                    // A reachable server returning zero rows means the employee is inactive or
                    // lacks a valid agreement, so the match is rejected.
                    if (active != null) require(active.size == 1) { "Empleado inactivo" }
                    else require(local.empleadoVigente(scope, match.getLong("id"))) { "Actualiza los empleados para usar el rostro sin conexión" }
                    match.toString()
                }
            }
            "faceDelete" -> RostrosLocales(store).borrar(input.getString("scope"), input.getLong("id")).let { "{}" }
            "auth" -> {
                val pin = input.getString("pin"); val admin = input.optBoolean("admin")
                // The PIN must be 1 to 100 characters. auth_lock is the time set by dispatch's
                // failure counter, and 0 when unset.
                require(pin.isNotBlank() && pin.length <= 100); val locked = (store.get("auth_lock").toLongOrNull() ?: 0L)
                require(System.currentTimeMillis() >= locked) { "Espera un minuto antes de volver a intentar" }
                if (admin && pin == "ADMIN_PIN_PLACEHOLDER") return JSONObject().put("id", 10000).put("nombre", "Administrador").put("nivel", 1).toString()
                // LIMIT 2 exposes duplicates: a PIN shared by two employees returns 2 rows and
                // fails the size check. The stored value is trimmed and stripped of CR and LF
                // before comparing.
                val rows = try { query("SELECT id,IFNULL(nombre,'') nombre,IFNULL(nivacc,999) nivel FROM empleados WHERE NoActivado=0 AND REPLACE(REPLACE(TRIM(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER')),CHAR(13),''),CHAR(10),'')=%s LIMIT 2", pin) } catch (e: Exception) {
                    // Admin login has no offline path. Only ordinary logins fall back to the local
                    // roster when the query fails.
                    if (admin) throw e
                    return local.auth(input.getString("scope"), pin).toString()
                }
                require(rows.size == 1) { "Clave no válida o repetida. Revisa el empleado." }
                // Admin requires level 1 or lower. A missing level counts as 999 and is rejected.
                obj(rows.single()).also { require(!admin || it.optInt("nivel", 999) <= 1) { "Se requiere administrador" } }.toString()
            }
            "tarjeta" -> {
                // The card code is trimmed and limited to 100 characters. Duplicates are caught by
                // LIMIT 2, and the offline fallback passes true to local.auth.
                val card = input.getString("codigo").trim(); require(card.isNotBlank() && card.length <= 100)
                val rows = try { query("SELECT e.id,IFNULL(e.nombre,'') nombre,IFNULL(e.nivacc,999) nivel FROM asistencia_credenciales c JOIN empleados e ON e.id=c.idempleado WHERE c.tipo='RFID' AND c.credencial=%s AND c.activo=1 AND e.NoActivado=0 LIMIT 2", card) } catch (e: Exception) {
                    return local.auth(input.getString("scope"), card, true).toString()
                }
                require(rows.size == 1) { "Tarjeta no registrada o empleado inactivo" }; obj(rows.single()).toString()
            }
            "http" -> {
                val url = input.getString("url")
                // Only two fixed https prefixes are accepted.
                require(url.startsWith("https://www.checador.example/api/") || url.startsWith("https://checador.example/descargas/"))
                val http = HttpJsonUrl()
                // "POST" sends the body as a form; any other method value performs a GET.
                if (input.optString("method") == "POST") http.form(url, input.getJSONObject("body")).toString() else http.get(url).toString()
            }
            "registrar" -> local.guardar(input, device()).also { worker.execute { runCatching { syncActive(input.getString("scope")) } } }.toString()
            else -> error("Función no disponible")
        }
    }

    override fun onResume() {
        super.onResume()
        // Tag ids are sent as uppercase hex, e.g. bytes 04 A1 become "04A1", through the same
        // codigoEscaneado event as a scanned code. Reader mode is active only while the activity
        // is resumed.
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(this, { tag -> dispatch("codigoEscaneado", JSONObject().put("codigo", tag.id.joinToString("") { "%02X".format(it) }).toString()) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V, null)
    }
    override fun onPause() {
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the retry cycle. Closing the server and the local store is queued behind pending
        // worker tasks. shutdown lets those tasks finish but refuses new ones.
        timer.removeCallbacks(retry)
        worker.execute {
            server.detener()
            local.close()
        }
        worker.shutdown()
        web.removeJavascriptInterface("NorneLia")
        web.destroy()
        super.onDestroy()
    }
}

/*
 * Keeps an offline attendance log and an offline employee roster for each scope, and pushes
 * pending records to the server. `cache` stores a seven-day roster in `SecureStore`. `auth` checks
 * a PIN or card against that roster, and `guardar` then writes a signed event. Each event's JSON
 * body lives in `SecureStore` under `evento_<uuid>`, while the SQLite table `eventos` only indexes
 * its id, scope, send flag and time order. `sync` and `historial` read that index and load the
 * bodies back from `SecureStore`.
 */
package mx.com.nornelia.asistencia

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import mx.com.nornelia.asistencia.shared.Asistencia
import org.json.JSONArray
import org.json.JSONObject

class RegistroLocal(context: Context, private val secure: SecureStore)
    : SQLiteOpenHelper(context, "asistencia.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE eventos(id TEXT PRIMARY KEY,scope TEXT NOT NULL,enviado INTEGER NOT NULL DEFAULT 0,orden INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX pendientes ON eventos(scope,enviado,orden)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    private fun hash(v: String): String = MessageDigest.getInstance("SHA-256")
        .digest(v.toByteArray()).joinToString(separator = "") { "%02x".format(it) }

    // HMAC of the PIN with a device-local key, used to find the employee without storing the PIN.
    private fun lookup(code: String): String {
        var key = secure.get("pin_lookup_key")
        if (key.isBlank()) {
            key = Base64.getEncoder().encodeToString(ByteArray(32).also {
                SecureRandom().nextBytes(it)
            })
            secure.set("pin_lookup_key", key)
        }
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(Base64.getDecoder().decode(key),"HmacSHA256"))
            Base64.getEncoder().encodeToString(doFinal(code.toByteArray()))
        }
    }

    /**
     * PBKDF2-HMAC-SHA256 with 120000 iterations and a 256-bit output, Base64-encoded. The password
     * copy in the spec is cleared even if key derivation throws.
     */
    private fun pinHash(pin: String, salt: String): String {
        val spec = PBEKeySpec(pin.toCharArray(), Base64.getDecoder().decode(salt), 120000, 256)
        return try {
            Base64.getEncoder().encodeToString(
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).encoded)
        } finally { spec.clearPassword() }
    }

    /**
     * Replaces the whole roster for `scope` and sets it to expire 604800 s (7 days) from now.
     * Every call draws a fresh 16-byte salt per employee, so stored hashes change on each download
     * even for unchanged PINs.
     */
    fun cache(scope: String, employees: List<Map<String,Any?>>, cards: List<Map<String,Any?>>) {
        secure.get("roster_$scope").takeIf(String::isNotBlank)?.let(::JSONObject)
        val cachedEmployees = JSONArray()
        employees.forEach { row ->
            // Cleaned as the server's PIN query does: outer spaces trimmed, then line breaks removed.
            val pinValue = row["pin"]?.toString().orEmpty().trim(' ').replace("\r", "").replace("\n", "")
            val salt = Base64.getEncoder().encodeToString(ByteArray(16).also {
                SecureRandom().nextBytes(it)
            })
            cachedEmployees.put(JSONObject()
                .put("id", row["id"]).put("nombre", row["nombre"]).put("nivel", row["nivel"])
                .put("biometria", listOf("1","true").contains(row["biometria"]?.toString()))
                .put("salt", salt).put("lookup", if (pinValue.isBlank()) "" else lookup(pinValue))
                .put("hash", pinHash(pinValue, salt)))
        }
        val vigencia = Instant.now().plusSeconds(604800L).toString()
        secure.set("roster_$scope", JSONObject()
            .put("vence", vigencia).put("empleados", cachedEmployees)
            .put("tarjetas", JSONArray(cards.map(::JSONObject))).toString())
    }

    /**
     * Throws `IllegalArgumentException` when there is no roster, the roster has expired, the card
     * is unknown, or the match count is not exactly one. A PIN whose hash differs throws
     * `IllegalStateException`. On success it returns id, name and level, with level 999 when it is
     * missing.
     */
    fun auth(scope: String, code: String, card: Boolean = false): JSONObject {
        val raw = secure.get("roster_$scope")
        require(raw.isNotBlank()) { "Conecta y descarga los empleados antes de trabajar sin red" }
        val cache = JSONObject(raw)
        require(Instant.now().isBefore(Instant.parse(cache.getString("vence")))) {
            "Actualiza los empleados; la copia sin conexión venció"
        }
        val employees = cache.getJSONArray("empleados")
        val cardEmployee = if (card) {
            val rows = cache.getJSONArray("tarjetas")
            (0 until rows.length()).map { rows.getJSONObject(it) }
                .lastOrNull { it.getString("credencial").equals(code, true) }?.getLong("idempleado")
        } else null
        require(!card || cardEmployee != null) { "Tarjeta no registrada o inactiva" }
        val pinHit = if (card) "" else lookup(code)
        val rows = (0 until employees.length()).map { employees.getJSONObject(it) }.filter {
            if (card) cardEmployee == it.getLong("id") else it.optString("lookup") == pinHit
        }
        // Two employees with the same PIN share a lookup and are rejected here instead of one
        // being picked.
        require(rows.size == 1) { "Clave o tarjeta no encontrada, repetida o sin descarga vigente" }
        val row = rows.single()
        if (!card) {
            // The lookup only narrows the search to a candidate, and the salted PBKDF2 hash
            // confirms the PIN. `isEqual` compares without stopping at the first differing byte.
            val matches = MessageDigest.isEqual(pinHash(code, row.getString("salt"))
                .toByteArray(), row.getString("hash").toByteArray())
            if (!matches) throw IllegalStateException(
                "Clave no encontrada en la copia vigente de empleados")
        }
        return JSONObject().put("id", row.getLong("id")).put("nombre", row.getString("nombre"))
            .put("nivel", row.optInt("nivel", 999))
    }

    /**
     * Synchronized so that the clock check, the 15-second duplicate check and the updates to
     * `clock` and `ultimo_<scope>` run as one step per instance.
     */
    @Synchronized
    fun guardar(p: JSONObject, device: String): JSONObject {
        require(p.getString("accion") in Asistencia.acciones)
        val scope = p.getString("scope")
        val employee = p.getLong("id")
        // Besides being positive, the employee id must not be 10000.
        require(employee > 0L && employee != 10000L)
        val zone = ZoneId.of(p.optString("zona", "America/Mexico_City"))
        val instant = Instant.now()
        val local = instant.atZone(zone)
        val elapsed = SystemClock.elapsedRealtime()
        val clock = secure.get("clock").let { if (it.isBlank()) null else JSONObject(it) }
        // Flags a wall-clock jump that the monotonic clock does not account for.
        val clockChanged = clock?.takeIf { elapsed >= it.optLong("elapsed") }?.let {
            val realDelta = instant.toEpochMilli() - it.optLong("wall")
            val monotonicDelta = elapsed - it.optLong("elapsed")
            abs(realDelta - monotonicDelta) > 120000L
        } ?: false
        val last = secure.get("ultimo_$scope").let { if (it.isBlank()) null else JSONObject(it) }
        // Rejects the same employee repeating the same action within 15 s of the scope's last
        // record, in either direction of the clock.
        require(last == null || last.optLong("idempleado") != employee ||
            last.optString("accion") != p.getString("accion") ||
            abs(instant.toEpochMilli() - last.optLong("wall")) > 15000L) {
            "Ese movimiento acaba de registrarse. Consulta tus registros."
        }
        val uuid = UUID.randomUUID().toString()
        val event = JSONObject().put("uuid", uuid).put("dispositivo", device)
            .put("idempleado", employee).put("nombre", p.getString("nombre"))
            .put("idempresa", p.getInt("idempresa")).put("idbodega", p.getInt("idbodega"))
            .put("accion", p.getString("accion")).put("metodo", p.getString("metodo"))
            .put("instante_utc", instant.atOffset(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).put("fecha_local",
                local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            .put("zona", zone.id).put("desfase_min", local.offset.totalSeconds / 60)
            .put("reloj_revision", if (clockChanged) 1 else 0).put("nota", "")
            .also {
                it.put("evidencia", JSONObject().put("origen","ANDROID")
                    .put("elapsed_ms", elapsed).put("wall_ms", instant.toEpochMilli()).toString())
            }
        // The fingerprint is taken over every field set so far, so it covers the whole event
        // except itself, and `sync` compares it with the server's copy.
        event.put("huella_payload", hash(event.toString()))
        secure.set("evento_$uuid", event.toString())
        // `orden` is the wall time in ms, so events are sent and listed in wall-clock order, not
        // insertion order.
        writableDatabase.execSQL("INSERT INTO eventos(id,scope,orden) VALUES(?,?,?)",
            arrayOf(uuid, scope, instant.toEpochMilli()))
        secure.set("clock", JSONObject().put("elapsed", elapsed)
            .put("wall", instant.toEpochMilli()).toString())
        secure.set("ultimo_$scope", JSONObject().put("idempleado", employee)
            .put("accion", p.getString("accion")).put("wall", instant.toEpochMilli()).toString())
        return JSONObject().put("hora", local.toLocalTime().withNano(0).toString())
            .put("uuid", uuid)
    }

    /**
     * Sends at most the 100 oldest pending events per call and returns how many were confirmed. A
     * mismatch throws, ending the loop; events confirmed earlier in the same call stay marked as
     * sent.
     */
    fun sync(scope: String, server: ServidorMovilManager): Int {
        var count = 0
        readableDatabase.rawQuery("SELECT id FROM eventos WHERE scope=? AND enviado=0 " +
            "ORDER BY orden LIMIT 100", arrayOf(scope)).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val event = JSONObject(secure.get("evento_$id"))
                // Values fill the 16 placeholders in order, so `Asistencia.campos` has to follow
                // the column list below.
                val values = Asistencia.campos.map { event.get(it) }
                server.ejecutar("INSERT INTO asistencia_eventos (uuid,dispositivo,idempleado,nombre,idempresa,idbodega,accion,metodo,instante_utc,fecha_local,zona,desfase_min,reloj_revision,nota,huella_payload,evidencia,recibido_utc) VALUES (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP())" +
                    " ON DUPLICATE KEY UPDATE uuid=uuid", values)
                val verified = server.consultar(
                    "SELECT huella_payload FROM asistencia_eventos WHERE uuid=%s", listOf(id))
                require(verified.size == 1 && "${verified[0]["huella_payload"]}" ==
                    event.getString("huella_payload")) { "No se pudo comprobar el registro; permanece pendiente" }
                // Marked as sent only after the server's fingerprint matches the local one.
                writableDatabase.execSQL("UPDATE eventos SET enviado=1 WHERE id=?", arrayOf(id))
                count++
            }
        }
        return count
    }

    /**
     * True only while the roster is unexpired and it contains this id with `biometria` set.
     * `biometria` was stored as true for the values "1" or "true".
     */
    fun empleadoVigente(scope: String, id: Long): Boolean {
        val cache = secure.get("roster_$scope").let { if (it.isBlank()) null else JSONObject(it) }
            ?: return false
        if (Instant.now().isAfter(Instant.parse(cache.getString("vence")))) return false
        val employees = cache.getJSONArray("empleados")
        return (0 until employees.length()).any {
            employees.getJSONObject(it).getLong("id") == id &&
                employees.getJSONObject(it).optBoolean("biometria")
        }
    }

    /**
     * Returns the newest 500 events of the scope, each with its send state added.
     */
    fun historial(scope: String): JSONArray {
        val out = JSONArray()
        readableDatabase.rawQuery("SELECT id,enviado FROM eventos WHERE scope=? ORDER BY orden DESC LIMIT 500",
            arrayOf(scope)).use {
            while (it.moveToNext()) out.put(JSONObject(secure.get("evento_${it.getString(0)}"))
                .put("estado", if (it.getInt(1)==1) "Enviado" else "Guardado · pendiente de envío"))
        }
        return out
    }
}

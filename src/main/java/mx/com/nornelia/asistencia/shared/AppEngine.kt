/*
 * Runs an attendance terminal as a screen state machine. The host passes each user action and its
 * JSON payload to event, which updates the private route, active server, identified employee and
 * admin session, then returns markup from render, or null when the platform takes over. Every side
 * effect goes through Plataforma.call with an operation name and a JSON string, including storage,
 * HTTP, scanning, face matching and punch recording. Server profiles, the active id, per-server
 * terminal settings and the cached license sit in that storage, so they outlast the engine. A
 * punch needs, in order, a valid license, a chosen movement, an identified employee and a
 * confirmation.
 */
package mx.com.nornelia.asistencia.shared

/**
 * All screen state lives in plain mutable fields with no locking, and each event call reads and
 * writes them in sequence.
 */
class AppEngine(private val platform: Plataforma) {
    /**
     * Holds the auth reply from adminEntrar, which is kept only when its nivel is at most 1; a
     * reply without nivel counts as 999 and is refused. It is cleared by adminSalir and by every
     * connect.
     */
    private var admin: Map<String, Any?>? = null
    /**
     * Holds the employee awaiting confirmation; registrar, menu and atras clear it.
     */
    private var empleado: Map<String, Any?>? = null
    private var route = "conexiones"
    /**
     * Holds the payload for the current screen; each event that opens a screen reading it
     * (conexion, actualizar, planes, historial) sets it first.
     */
    private var data: Map<String, Any?> = emptyMap()
    /**
     * Cleared at the start of every event, so a notice shows for exactly one render.
     */
    private var message = ""
    /**
     * Holds the selected profile id, mirrored to the stored key active; blank sends navigation
     * back to conexiones and makes sync a no-op.
     */
    private var active = ""
    private var accion = "ENTRADA"
    /**
     * Records how the employee was identified (PIN, RFID or ROSTRO_LOCAL) and is sent with
     * registrar.
     */
    private var method = "PIN"

    /**
     * Serializes the parameters to JSON and returns the platform's raw string reply; every helper
     * below builds on it.
     */
    private fun call(op: String, p: Map<String, Any?> = emptyMap()) = platform.call(op, Json.stringify(p))
    /**
     * The reply is an object whose value field holds the stored string, so callers treat blank as
     * absent.
     */
    private fun get(k: String) = Json.obj(call("get", mapOf("key" to k))).text("value")
    private fun set(k: String, v: String) { call("set", mapOf("key" to k, "value" to v)) }
    /**
     * A blank stored entry yields an empty list instead of a parse error.
     */
    private fun profiles() = get("profiles").takeIf { it.isNotBlank() }?.let(Json::parse)?.rows() ?: emptyList()
    /**
     * Throws when no profile id equals active, for example when active is blank or its profile was
     * removed.
     */
    private fun config() = profiles().firstOrNull { it.text("id") == active } ?: error("Selecciona un servidor")
    /**
     * Falls back to empresa 1 and bodega 1 if nothing was saved; the key includes active, so each
     * server has its own settings.
     */
    private fun terminal() = get("terminal_$active").takeIf { it.isNotBlank() }?.let(Json::obj) ?: mapOf("empresa" to 1, "bodega" to 1)

    /**
     * Uses the cached license and calls the remote service only when the cache is inactive or its
     * vence, cut to ten characters, sorts before the platform's fecha as a string. The reply
     * replaces the cache even when it rejects the device.
     */
    private fun paid() {
        var l = get("license").takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap()
        val hoy = Json.obj(call("now")).text("fecha")
        if(!l.bool("activa") || l.text("vence").take(10) < hoy) {
            val id = Json.obj(call("device")).text("id")
            // The platform's device id goes in the query; the raw reply is then stored as license
            // and reparsed into l.
            val r = call("http", mapOf("url" to "https://www.checador.example/api/tv_validar_licencia.php?id_dispositivo=$id"))
            set("license", r); l = Json.obj(r)
        }
        // Also demands ok, so a refreshed reply that is still inactive or expired throws this
        // message.
        require(l.bool("ok") && l.bool("activa") && l.text("vence").take(10) >= hoy) {
            "Actualiza la licencia antes de registrar asistencia"
        }
    }
    /**
     * Guard for configuration actions; throws with a prompt when no admin session exists.
     */
    private fun admin() { require(admin != null) { "Ingresa la clave del administrador" } }

    fun chatFragment(): String = "{}"
    /**
     * Only caches the text under update_cache and returns null, so nothing is redrawn.
     */
    fun recibirActualizacionInicio(texto: String): String? {
        set("update_cache", texto); return null
    }

    /**
     * A failing require, error or platform call propagates out without rendering, keeping any
     * fields the branch had already changed; unknown actions hit the else error. Branches ending
     * in return null hand control to the platform (scanner, face capture, browser, finish), whose
     * results come back later as codigoEscaneado or rostroResultado.
     */
    fun event(action: String, json: String): String? {
        val e = Json.obj(json); message = ""
        // Punch path: elegir stores a valid movement; identificar, tarjeta, codigoEscaneado while
        // on identificar, or a non-enrolment rostroResultado set empleado and method, then open
        // confirmar. Each of these calls paid first. registrar rejects ids of zero or below and
        // sends the employee with scope, movement, method, terminal empresa and bodega, and the
        // profile's time zone.
        when(action) {
"inicio" -> { active = get("active"); route = if(active.isBlank()) "conexiones" else "menu"; if(active.isNotBlank()) runCatching { call("iniciar", config()); sync() }.onFailure { message = "Servidor fuera de línea. Puedes usar las claves descargadas; los registros se enviarán al recuperar conexión." } }
"terminalGuardar" -> { admin(); require(e.int("empresa") > 0 && e.int("bodega") > 0); set("terminal_$active", Json.stringify(e)); route = "config"; message = "Terminal guardada" }
"menu" -> { route = if(active.isBlank()) "conexiones" else "menu"; empleado = null }
"elegir" -> { paid(); require(e.text("accion") in Asistencia.acciones); accion = e.text("accion"); route = "identificar" }
"identificar" -> { paid(); empleado = Json.obj(call("auth", e + mapOf("scope" to active, "admin" to false))); method = "PIN"; route = "confirmar" }
"tarjeta" -> { paid(); empleado = Json.obj(call("tarjeta", e + mapOf("scope" to active))); method = "RFID"; route = "confirmar" }
"codigoEscaneado" -> { if(route == "config" && admin != null) message = "Tarjeta leída: ${e.text("codigo")}\nVincula este código al empleado desde Empleados y tarjetas en el sistema."; if(route == "identificar") { paid(); empleado = Json.obj(call("tarjeta", mapOf("codigo" to e.text("codigo"), "scope" to active))); method = "RFID"; route = "confirmar" } }
"escanearConexion" -> { call("scan", mapOf("purpose" to "conexion")); return null }
"leerTarjeta" -> { call("scan", mapOf("purpose" to "tarjeta")); return null }
"rostroAlta" -> { admin(); call("faceStart", e + mapOf("enrolar" to true)); return null }
"rostroBaja" -> { admin(); call("faceDelete", e + mapOf("scope" to active)); message = "Rostro retirado de este equipo"; route = "config" }
"rostroLeer" -> { paid(); call("faceStart", mapOf("enrolar" to false)); return null }
"rostroResultado" -> { val r = Json.obj(call("faceResult", e + mapOf("scope" to active))); if(r.bool("enrolado")) { route = "config"; message = "Rostro registrado en este equipo. No se guardaron fotos." } else { require(route == "identificar") { "Vuelve a elegir el movimiento" }; paid(); empleado = r; method = "ROSTRO_LOCAL"; route = "confirmar" } }
// El id 10000 corresponde a la clave maestra
"registrar" -> { paid(); val emp = empleado ?: error("Identifica al empleado"); require(emp.long("id") > 0 && emp.long("id") != 10000L) { "La clave maestra no registra asistencia" }; val t = terminal(); val r = Json.obj(call("registrar", emp + mapOf("scope" to active, "accion" to accion, "metodo" to method, "idempresa" to t.int("empresa", 1), "idbodega" to t.int("bodega", 1), "zona" to config().text("zonaHoraria").ifBlank { "America/Mexico_City" }))); empleado = null; route = "menu"; message = "${emp.text("nombre")}\n${Asistencia.etiqueta(accion)} registrada a las ${r.text("hora")}.\nGuardada en este equipo. El envío se comprueba en segundo plano." }
"catalogo" -> { admin(); call("catalogo", mapOf("scope" to active)); message = "Empleados y tarjetas actualizados. Las claves descargadas permiten trabajar hasta siete días sin conexión."; route = "config" }
"sincronizar" -> { sync(); message = "Registros enviados y comprobados."; route = "menu" }
"actualizar" -> { data = Json.obj(call("http", mapOf("url" to "https://checador.example/descargas/version_checadorasistencia.json"))); route = "actualizar" }
"licencia" -> route = "licencia"
"licenciaActualizar" -> { set("license", call("http", mapOf("url" to "https://www.checador.example/api/tv_validar_licencia.php?id_dispositivo=${Json.obj(call("device")).text("id")}"))); route = "licencia" }
"licenciaPlanes" -> { data = Json.obj(call("http", mapOf("url" to "https://www.checador.example/api/tv_obtener_planes.php"))); route = "planes" }
"planElegir" -> { val id = Json.obj(call("device")).text("id"); val r = Json.obj(call("http", mapOf("url" to "https://www.checador.example/api/tv_crear_suscripcion.php", "method" to "POST", "form" to true, "body" to mapOf("id_dispositivo" to id, "tipo_plan" to e.text("tipo_plan"), "email_cliente" to e.text("email"))))); require(r.bool("ok")) { r.text("mensaje").ifBlank { "No se pudo crear la suscripción" } }; val link = r.text("init_point"); require(link.startsWith("https://")) { r.text("mensaje").ifBlank { "No se recibió enlace de pago" } }; call("external", mapOf("url" to link)) }
"abrir" -> { require(e.text("url").startsWith("https://")); call("external", e); return null }
"cerrarApp" -> { call("finish"); return null }
"administrar" -> route = "admin"
"adminEntrar" -> { val x = Json.obj(call("auth", e + mapOf("scope" to active, "admin" to true))); require(x.int("nivel", 999) <= 1) { "Se requiere administrador" }; admin = x; route = "config" }
"adminSalir" -> { admin = null; route = "menu" }
"atras" -> { route = if(active.isBlank()) "conexiones" else "menu"; empleado = null }
"manual" -> route = "manual"
"historial" -> { admin(); route = "historial"; data = mapOf("rows" to Json.parse(call("historial", mapOf("scope" to active)))) }
"conexiones" -> { admin(); route = "conexiones" }
"conexionNueva" -> { route = "conexion"; data = emptyMap() }
"conexionEditar" -> { data = profiles().first { it.text("id") == e.text("id") }; route = "conexion" }
"conexionGuardar" -> { val id = e.text("id"); val saved = e + mapOf("id" to id.ifBlank { Json.obj(call("uuid")).text("id") }); val list = profiles().filter { it.text("id") != saved.text("id") } + saved; set("profiles", Json.stringify(list)); connect(saved) }
"conexionQr" -> { data = Json.obj(call("conexionQr", e)); route = "conexion" }
"conexionUsar" -> connect(profiles().first { it.text("id") == e.text("id") })
else -> error("Acción no disponible en el checador")
}
        return render()
    }

    /**
     * Serves conexionGuardar, which first replaces any stored profile with the same id or assigns
     * a fresh uuid, and conexionUsar. The new id is committed before starting and syncing. On
     * failure, if the platform reports no offline data, active and the stored id roll back, the
     * previous server restarts without raising errors and the require throws; otherwise the switch
     * stands with an offline notice.
     */
    private fun connect(c: Map<String, Any?>) { val previo = active; active = c.text("id"); set("active", active); admin = null; route = "menu"; runCatching { call("iniciar", c); sync() }.onFailure { val listo = Json.obj(call("offlineReady", mapOf("scope" to active))).bool("ready"); if(!listo) { active = previo; set("active", previo); runCatching { call("iniciar", config()) } }; require(listo) { "No hay conexión ni empleados descargados para este servidor. Conecta antes de usarlo." }; message = "Servidor fuera de línea. Continuarás con la copia descargada; los registros se enviarán al recuperar conexión." } }
    /**
     * sincronizar lets failures propagate, while inicio and connect catch them.
     */
    private fun sync() { if(active.isNotBlank()) call("sync", mapOf("scope" to active)) }

    /**
     * The conexiones, config and licencia screens query the platform on every render, so they show
     * stored state rather than data.
     */
    private fun render(): String {
        // Any unrecognised route falls through to the manual; planes shows a note when data lacks
        // a planes list.
        val content = when(route) {
"conexiones" -> Ui.card(Ui.button("＋ Nueva conexión", "conexionNueva") + Ui.button("▣ Leer QR de conexión", "escanearConexion")) + profiles().joinToString("") { Ui.card(Ui.title(it.text("descripcion")) + Ui.button("Conectar", "conexionUsar", mapOf("id" to it.text("id"))) + Ui.button("Editar", "conexionEditar", mapOf("id" to it.text("id")), secondary = true)) }
"conexion" -> Ui.card(Ui.form("conexionGuardar", Ui.hidden("id", data.text("id")) + Ui.hidden("tipo", data.text("tipo").ifBlank { "LOCAL" }) + Ui.hidden("grupo", data.int("grupo")) + Ui.input("descripcion", "Nombre", data.text("descripcion")) + Ui.input("host", "Servidor / IP", data.text("host"), required = true) + Ui.input("puerto", "Puerto", data.int("puerto", 3306), "number", true) + Ui.input("usuario", "Usuario", data.text("usuario").ifBlank { "root" }) + Ui.input("clave", "Contraseña", data.text("clave"), "password") + Ui.input("baseDatos", "Base de datos", data.text("baseDatos"), required = true) + Ui.input("zonaHoraria", "Zona horaria", data.text("zonaHoraria").ifBlank { "America/Mexico_City" }), "Guardar y conectar"))
"identificar" -> Ui.card(Ui.title(Asistencia.etiqueta(accion)) + Ui.form("identificar", Ui.input("pin", "Clave del empleado", "", "password", true), "Continuar") + Ui.form("tarjeta", Ui.input("codigo", "Tarjeta RFID / lector USB", "", "text", true), "Leer tarjeta") + Ui.button("Leer código con cámara", "leerTarjeta", secondary = true) + Ui.button("Identificar con rostro", "rostroLeer", secondary = true))
"confirmar" -> { val n = empleado?.text("nombre").orEmpty(); Ui.card(Ui.title(n) + Ui.note(Asistencia.etiqueta(accion)) + Ui.button("✓ Confirmar registro", "registrar") + Ui.button("Volver sin registrar", "menu", secondary = true)) }
"admin" -> Ui.card(Ui.form("adminEntrar", Ui.input("pin", "Clave del administrador", "", "password", true), "Entrar"))
"config" -> Ui.card(Ui.form("terminalGuardar", Ui.input("empresa", "Empresa", terminal().int("empresa", 1), "number", true) + Ui.input("bodega", "Bodega", terminal().int("bodega", 1), "number", true)) + Ui.button("Descargar empleados y tarjetas", "catalogo") + Ui.note("No descarga fotos ni huellas. Las claves quedan protegidas en el dispositivo.") + Ui.button("Conexiones", "conexiones", secondary = true) + Ui.form("rostroAlta", Ui.input("id", "Número de empleado para registrar rostro", "", "number", true), "Registrar rostro en este equipo") + Ui.form("rostroBaja", Ui.input("id", "Número de empleado para retirar rostro", "", "number", true), "Retirar rostro de este equipo") + Ui.note("Requiere aviso y autorización vigente registrados en el sistema. La comprobación de movimiento de cabeza no es una prueba de vida certificada. Conserva clave o tarjeta como alternativa.") + Ui.button("Salir de administración", "adminSalir", secondary = true))
"actualizar" -> Ui.card(Ui.note("Instalada: 1.0.0\nPublicada: ${data.text("version")}\n${data.text("changes")}") + if(data.text("apk").startsWith("https://")) Ui.button("Descargar APK publicado", "abrir", mapOf("url" to data.text("apk"))) else Ui.note("No se recibió la URL del APK"))
"licencia" -> { val l = get("license").takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap(); Ui.card(Ui.note("ID: ${Json.obj(call("device")).text("id")}\nVencimiento: ${l.text("vence")}\n${l.text("mensaje")}") + Ui.button("Actualizar licencia", "licenciaActualizar") + Ui.button("Planes y suscripción", "licenciaPlanes", secondary = true)) }
"planes" -> (data["planes"] as? List<*>)?.rows()?.joinToString("") { Ui.card(Ui.title(it.text("descripcion")) + Ui.note("${it.text("precio")} ${it.text("moneda")}") + Ui.form("planElegir", Ui.hidden("tipo_plan", it.text("tipo_plan")) + Ui.input("email", "Correo", "", "email", true), "Suscribirme")) } ?: Ui.note("No se recibieron planes")
"historial" -> Ui.card(Ui.title("Registros guardados en este equipo") + Ui.table(data["rows"].rows(), listOf("nombre" to "Empleado", "fecha_local" to "Fecha y hora", "accion" to "Movimiento", "estado" to "Envío")))
"menu" -> Ui.card(Ui.title("Registra tu jornada") + Ui.note("Elige lo que vas a registrar y después identifica tu clave o tarjeta.")) + "<div class='tiles'>" + Asistencia.acciones.joinToString("") { Ui.card(Ui.button(Asistencia.etiqueta(it), "elegir", mapOf("accion" to it))) } + "</div>" + Ui.button("Registros del equipo (administración)", "historial", secondary = true) + Ui.button("Enviar pendientes", "sincronizar", secondary = true) + Ui.button("Administración", "administrar", secondary = true) + Ui.button("Licencia y suscripción", "licencia", secondary = true) + Ui.button("Buscar actualización", "actualizar", secondary = true) + Ui.button("Ayuda", "manual", secondary = true) + Ui.button("Cerrar app", "cerrarApp", secondary = true)
else -> Ui.card(Ui.title("Manual del checador") + Ui.note("1. Configura el servidor o lee el QR.\n2. Actualiza la licencia.\n3. En Administración configura empresa y bodega y descarga empleados.\n4. Elige Entrada, descanso o Salida. Identifícate y confirma.\n5. Sin red se guarda localmente; abre la app con conexión para enviar pendientes. No borres datos ni desinstales antes de enviarlos.\nLa clave maestra sirve para configurar, nunca para checar por otra persona. Las tarjetas se vinculan al empleado desde el sistema. Las lecturas de huella y rostro de Hikvision se recuperan desde el módulo de escritorio.\nNo compartas claves. Solicita al administrador corregir omisiones; el registro original se conserva."))
}
        return Ui.page("ChecaFácil · Checador de empleados", "Jornada laboral · 1.0.0", (if(message.isNotBlank()) Ui.card(Ui.note(message)) else "") + content)
    }
}

package mx.com.nornelia.asistencia

import android.content.res.Configuration
import java.sql.DriverManager
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** The connection form sent for the MariaDB that scripts/bd.sh prepares; port 1 is a server that is down. */
fun conexion(id: String, puerto: Int = 3306, host: String = "127.0.0.1", tipo: String = "LOCAL") =
    """conexionGuardar {"id":"$id","tipo":"$tipo","grupo":"0","descripcion":"Prueba $id","host":"$host","puerto":"$puerto","usuario":"checador","clave":"checador","baseDatos":"nornelia","zonaHoraria":"America/Mexico_City"}"""

/** First column of each row a statement on the company database gives. */
fun bd(sql: String, vararg p: Any?): List<String?> =
    DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/nornelia", "checador", "checador").use { c ->
        c.prepareStatement(sql).use { s ->
            p.forEachIndexed { i, v -> s.setObject(i + 1, v) }
            val filas = mutableListOf<String?>()
            if (s.execute()) s.resultSet.use { while (it.next()) filas += it.getString(1) }
            filas
        }
    }

/** The device turned to landscape, as the user may do in the scanner or the camera. */
fun Terminal.girar() = controlador.configurationChange(Configuration(app.resources.configuration).apply {
    orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp } })

fun Terminal.administrar(pin: String = "1111") = linea("administrar {}").let { linea("adminEntrar {\"pin\":\"$pin\"}") }

/** A record through MainActivity.call, where tries of clocking in begin (behind the licence check). */
fun Terminal.registrar(scope: String, id: Int, accion: String = "ENTRADA") = llamar("registrar",
    """{"id":$id,"nombre":"Empleado $id","scope":"$scope","accion":"$accion","metodo":"PIN","idempresa":3,"idbodega":7,"zona":"America/Mexico_City"}""")

fun enviado(registro: String) = bd("SELECT huella_payload FROM asistencia_eventos WHERE uuid=?", JSONObject(registro).getString("uuid"))

fun assertContiene(texto: String, vararg partes: String) = partes.forEach { assertTrue("«$it» en:\n$texto", texto.contains(it)) }

package mx.com.nornelia.asistencia

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONArray
import org.json.JSONObject

// Toma las fotos del rostro con la cámara del equipo y devuelve un descriptor por foto.
// Entre una foto y otra la persona mueve la cabeza: dos fotos iguales no se aceptan.
class RostroActivity : ComponentActivity() {
    private val capturas = mutableListOf<DoubleArray>()
    private val camara: ActivityResultLauncher<Void?> = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { foto ->
        if (foto == null) return@registerForActivityResult finish()
        val descriptor = ModeloRostro.descriptor(foto)
        if (capturas.any { RostrosLocales.distancia(it, descriptor) < MOVIMIENTO_MINIMO }) {
            Toast.makeText(this, "Mueve ligeramente la cabeza y toma otra foto", Toast.LENGTH_LONG).show()
        } else capturas += descriptor
        if (capturas.size < CAPTURAS) camara.launch(null)
        else {
            val descriptors = JSONArray(capturas.map { JSONArray(it.toList()) })
            setResult(RESULT_OK, Intent().putExtra("rostro", JSONObject().put("descriptors", descriptors).toString()))
            finish()
        }
    }

    // The app declares CAMERA (for the scanner), so the capture intent needs it granted.
    private val permiso = registerForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
        if (concedido) camara.launch(null) else finish()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (state == null) permiso.launch(Manifest.permission.CAMERA)
    }

    companion object {
        const val CAPTURAS = 2
        const val MOVIMIENTO_MINIMO = 0.02
    }
}

package mx.com.nornelia.asistencia

import android.content.Context

// Valores de la app en su almacenamiento privado; una clave sin valor devuelve "".
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("asistencia_segura", Context.MODE_PRIVATE)

    fun get(key: String): String = prefs.getString(key, null).orEmpty()

    fun set(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }
}

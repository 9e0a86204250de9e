/*
 * Small helpers: type-checked getters on gson objects, which give null when the member is
 * missing or of another type (an explicit JSON null included), and the status-bar icon colour.
 */
package helpers

import android.view.Window
import androidx.core.view.WindowCompat
import com.google.gson.JsonObject

object AppHelpers {
    fun getObject(obj: JsonObject, key: String): JsonObject? =
        obj.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    fun getString(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    fun getLong(obj: JsonObject, key: String): Long? =
        obj.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong

    fun setLightStatusBars(window: Window, light: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = light
    }
}

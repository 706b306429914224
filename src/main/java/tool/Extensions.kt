package tool

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** Picks the message for the default locale's language, then "en", else the whole JSON text. */
@Throws(JSONException::class)
fun JSONObject.getErrorLocalized(): String {
    // Fallback when neither key is present.
    val default = this.toString()
    val locale = Locale.getDefault()
    // Keys are language codes such as "it".
    if (this.has(locale.language)) return this.getString(locale.language)
    if (this.has("en")) return this.getString("en")
    return default
}

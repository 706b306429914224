package tool

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** Picks the message for the default locale's country, then "en", else the whole JSON text. */
@Throws(JSONException::class)
fun JSONObject.getErrorLocalized(): String {
    // Fallback when neither key is present.
    val default = this.toString()
    val locale = Locale.getDefault()
    // Keys are country codes such as "US", not language codes.
    if (this.has(locale.country)) return this.getString(Locale.getDefault().country)
    if (this.has("en")) return this.getString("en")
    return default
}

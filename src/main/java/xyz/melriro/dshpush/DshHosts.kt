package xyz.melriro.dshpush

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** DSH hosts seen in `#web` tags, kept in prefs as a JSON list of {url, name}. */
object DshHosts {
    private const val KEY = "hosts"

    data class Host(val url: String, val name: String) {
        val label get() = name.ifEmpty { url }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PushService.PREF, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Host> {
        val arr = try { JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull { k ->
            arr.optJSONObject(k)?.let { Host(it.optString("url"), it.optString("name")) }
        }
    }

    /** Adds the host or renames a known one; true only when the list grew. */
    fun upsert(ctx: Context, url: String, name: String?): Boolean {
        val hosts = all(ctx).toMutableList()
        val at = hosts.indexOfFirst { it.url == url }
        val host = Host(url, name ?: "")
        if (at < 0) hosts.add(host)
        else if (name.isNullOrEmpty() || hosts[at].name == name) return false
        else hosts[at] = host
        val arr = JSONArray()
        hosts.forEach { arr.put(JSONObject().put("url", it.url).put("name", it.name)) }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
        return at < 0
    }
}

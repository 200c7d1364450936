/*
 * Persists the user's sources as a JSON array in private shared preferences, together with the
 * index of the current one. Every read parses the stored JSON again, and every change writes the
 * whole list back with apply(). The stored index is clamped when read, not when written, so it can
 * point past the end until then.
 */
package com.valnedor.live

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class SourceRepo(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("valnedor_live", Context.MODE_PRIVATE)

    fun list(): List<Source> {
        // Nothing saved yet means no sources.
        val raw = prefs.getString("sources", null) ?: return emptyList()
        // Any parse error, such as a missing name or url, discards the whole list rather than just
        // the bad entry.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map {
                val o = array.getJSONObject(it)
                // Any type other than "RADIO", including a missing one, reads as TV.
                Source(
                    o.getString("name"),
                    o.getString("url"),
                    if (o.optString("type") == "RADIO") SourceType.RADIO else SourceType.TV,
                )
            }
        }.getOrDefault(emptyList())
    }

    fun currentIndex(): Int {
        val index = prefs.getInt("current", 0)
        // For example, a stored 5 with 3 sources gives 2. With no sources it gives 0, so current()
        // returns null.
        return index.coerceIn(0, maxOf(0, list().size - 1))
    }

    fun current(): Source? = list().getOrNull(currentIndex())

    fun setCurrent(index: Int) { prefs.edit().putInt("current", index).apply() }

    fun add(name: String, url: String) {
        val all = list().toMutableList()
        // A blank name falls back to the URL, and the new source becomes current.
        all.add(Source(name.ifBlank { url }, url))
        save(all)
        setCurrent(all.size - 1)
    }

    fun removeAt(index: Int) {
        val all = list().toMutableList()
        if (index in all.indices) {
            val current = currentIndex()
            all.removeAt(index)
            save(all)
            // Removing a source before the current one shifts it down by one. Then clamped against
            // the shortened list: removing the last of 3 while current is 2 makes 1 current.
            setCurrent((if (index < current) current - 1 else current).coerceIn(0, maxOf(0, all.size - 1)))
        }
    }

    private fun save(sources: List<Source>) {
        val array = JSONArray()
        sources.forEach {
            array.put(JSONObject().put("name", it.name).put("url", it.url).put("type", it.type.name))
        }
        prefs.edit().putString("sources", array.toString()).apply()
    }
}

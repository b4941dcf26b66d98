/*
 * Loads the morning and evening dhikr lists once, in the constructor, from the bundled azkar.json
 * asset, and serves them by set name. The whole file is read and parsed on the calling thread. A
 * missing or malformed file makes the constructor throw, while a missing key yields an empty list.
 */
package dev.telletra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AzkarRepository(ctx: Context) {
    private val morning: List<Dhikr>
    private val evening: List<Dhikr>

    init {
        val text = ctx.assets.open("azkar.json").bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        morning = parseItems(root.optJSONArray("morning"))
        evening = parseItems(root.optJSONArray("evening"))
    }

    private fun parseItems(arr: JSONArray?): List<Dhikr> {
        if (arr == null) return emptyList()
        val out = ArrayList<Dhikr>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped. A missing count defaults to 1, and a
            // missing or null ref or note becomes Kotlin null.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                Dhikr(
                    text = o.optString("text", ""),
                    count = o.optInt("count", 1),
                    ref = if (o.has("ref") && !o.isNull("ref")) o.optString("ref") else null,
                    note = if (o.has("note") && !o.isNull("note")) o.optString("note") else null
                )
            )
        }
        return out
    }

    /**
     * Any set name other than "evening", including unknown ones, gets the morning list.
     */
    fun itemsFor(set: String): List<Dhikr> = if (set == "evening") evening else morning
}

/*
 * Holds all app state as four in-memory JSONObjects that are filled once from a single
 * SharedPreferences string at construction. Every setter changes only memory, so callers must call
 * save() to persist, and save() writes all four objects together. Day data is keyed by a
 * formatDate() string, and each day bucket holds per-set objects plus a salawat counter. Readers
 * create any missing day bucket or set object and insert it, so even a read can add entries.
 */
package dev.telletra.app

import android.content.Context
import org.json.JSONObject

class StateStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("telletra.v1", Context.MODE_PRIVATE)
    /**
     * These four objects are final and are filled in place; getters return the live objects, not
     * copies.
     */
    private val settings = JSONObject()
    private val days = JSONObject()
    private val salawat = JSONObject()
    private val adhan = JSONObject()

    init {
        loadState()
    }

    private fun defaultSettings(): JSONObject = JSONObject()
        .put("city", "Zagazig").put("country", "Egypt")
        .put("method", 5)
        .put("mOffset", 30).put("eOffset", 30)
        .put("morningOn", true).put("eveningOn", true)
        .put("salawatOn", true).put("salawatMode", "prayers").put("salawatEvery", 120)
        .put("salawatSound", true)
        .put("sounds", true).put("adhanOn", true).put("preOn", true)

    private fun loadState() {
        // Missing or unparseable stored JSON falls back to an empty object, so every setting takes
        // its default.
        val parsed = try { JSONObject(prefs.getString("state", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        // merge stored settings over defaults
        val s = defaultSettings()
        // Stored keys overwrite defaults, defaults fill in absent keys, and stored keys unknown to
        // the defaults are kept.
        parsed.optJSONObject("settings")?.let { src ->
            src.keys().forEach { k -> s.put(k, src.get(k)) }
        }
        // A stored mode of "2h" becomes "every" with salawatEvery set to 120, replacing any stored
        // interval.
        if (s.optString("salawatMode") == "2h") { s.put("salawatMode", "every"); s.put("salawatEvery", 120) }
        s.keys().forEach { k -> settings.put(k, s.get(k)) }
        copyObject(parsed.optJSONObject("days"), days)
        copyObject(parsed.optJSONObject("salawat"), salawat)
        copyObject(parsed.optJSONObject("adhan"), adhan)
    }

    /**
     * The copy is shallow, so nested objects are shared with the parsed tree; a null source leaves
     * the destination unchanged.
     */
    private fun copyObject(src: JSONObject?, dst: JSONObject) {
        src ?: return
        val keys = src.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            dst.put(k, src.get(k))
        }
    }

    fun save() {
        val obj = JSONObject()
            .put("settings", settings).put("days", days)
            .put("salawat", salawat).put("adhan", adhan)
        // apply() writes asynchronously, and the whole state is serialised on each call.
        prefs.edit().putString("state", obj.toString()).apply()
    }

    // ─── Days ───
    fun getDays() = days
    /**
     * The key defaults to today's formatDate(); a missing day is created empty and stored.
     */
    fun getDayBucket(k: String = formatDate()): JSONObject =
        days.optJSONObject(k) ?: JSONObject().also { days.put(k, it) }

    fun getSetObject(set: String, k: String = formatDate()): JSONObject {
        val d = getDayBucket(k)
        // A new set starts with empty counts, pos 0 and done false, and is attached to its day.
        return d.optJSONObject(set) ?: JSONObject().put("counts", JSONObject()).put("pos", 0).put("done", false).also { d.put(set, it) }
    }
    fun getCounts(set: String, k: String = formatDate()): JSONObject =
        getSetObject(set, k).optJSONObject("counts") ?: JSONObject()
    /**
     * The index is stored under its decimal string, so i = 3 uses key "3"; a missing entry reads
     * as 0.
     */
    fun getCount(set: String, i: Int): Int = getCounts(set).optInt(i.toString(), 0)
    fun getPos(set: String) = getSetObject(set).optInt("pos", 0)
    fun isDone(set: String) = getSetObject(set).optBoolean("done", false)
    /**
     * Returns null until markDone has stored the epoch-millisecond time under "at".
     */
    fun getDoneAt(set: String): Long? { val s = getSetObject(set); return if (s.has("at") && !s.isNull("at")) s.optLong("at") else null }
    fun setCount(set: String, i: Int, v: Int) {
        // The counts object is put back on the set, so a set that lacked one gains it.
        val s = getSetObject(set); val c = s.optJSONObject("counts") ?: JSONObject(); c.put(i.toString(), v); s.put("counts", c)
    }
    fun setPos(set: String, i: Int) { getSetObject(set).put("pos", i) }
    /**
     * Marks the set done at the current time and resets pos to 0, but keeps the counts.
     */
    fun markDone(set: String) { val s = getSetObject(set); s.put("done", true); s.put("at", System.currentTimeMillis()); s.put("pos", 0) }
    /**
     * Replaces today's set object outright, which drops its counts, position and completion time.
     */
    fun resetSet(set: String) { getDayBucket().put(set, JSONObject().put("counts", JSONObject()).put("pos", 0).put("done", false)) }
    fun getSalawatCount() = getDayBucket().optInt("salawat", 0)
    /**
     * The counter lives directly in today's day bucket under the key "salawat".
     */
    fun incrementSalawat() { val d = getDayBucket(); d.put("salawat", d.optInt("salawat", 0) + 1) }

    // ─── Settings ───
    fun getString(key: String, def: String = ""): String = settings.optString(key, def)
    /**
     * Returns 30 when the key is missing or is not a number.
     */
    fun getInt(key: String, def: Int = 30): Int = settings.optInt(key, def)
    /**
     * Returns true when the key is missing or is not a boolean.
     */
    fun getBoolean(key: String, def: Boolean = true): Boolean = settings.optBoolean(key, def)
    fun putSetting(key: String, v: Any) { settings.put(key, v) }

    fun getSalawat() = salawat

    fun getAdhan() = adhan
}

/*
 * Validates and parses an update manifest given as JSON text, doing no I/O of its own. parseUpdate
 * returns UpdateInfo only when versionCode is positive and above the installed code and the URL
 * passes isAllowedUrl. Notes are flattened by cleanNotes, and any parse failure gives null.
 * isStale and the two JSON checks are standalone helpers.
 */
package dev.telletra.app

import java.net.URI
import org.json.JSONObject

/** Self-contained, non-blocking update parsing. */
object AppUpdateParser {
    private const val DAY    = 24L * 60 * 60 * 1000

    fun isAllowedUrl(url: String?): Boolean {
        val u = url?.trim() ?: return false
        // The scheme test is case-sensitive, and an unparsable URI yields a null host, so both
        // cases are rejected.
        if (!u.startsWith("https://")) return false
        val host = runCatching { URI(u).host }.getOrNull()?.lowercase()
        return host == "updates.example"
    }

    fun isStale(lastCheck: Long, now: Long): Boolean = lastCheck <= 0L || now - lastCheck >= DAY

    fun isValidJson(body: String?): Boolean {
        if (body == null) return false
        return try { JSONObject(body); true } catch (e: Exception) { false }
    }

    fun looksLikeJsonObject(body: String?): Boolean = body?.trim()?.startsWith("{") == true

    fun cleanNotes(raw: String?): String {
        var notes = raw.orEmpty()
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace("\t", " ")
            .trim()
            .replace(Regex(" +"), " ")
        // Caps notes at 90 characters: a 100-character text keeps its first 89 characters,
        // trimmed, plus the ellipsis.
        if (notes.length > 90) notes = notes.take(89).trim() + "…"
        return notes
    }

    fun parseUpdate(body: String?, installedCode: Long): UpdateInfo? {
        if (body.isNullOrBlank()) return null
        return try {
            val j = JSONObject(body)
            val code = j.optInt("versionCode", 0)
            val url = j.optString("url", "")
            if (code <= 0 || code <= installedCode) return null
            if (!isAllowedUrl(url)) return null
            UpdateInfo(
                code,
                j.optString("versionName", "").trim(),
                url.trim(),
                cleanNotes(j.optString("notes", "")),
            )
        } catch (e: Exception) { null }
    }
}

/*
 * Plays bundled raw sounds through one MediaPlayer per name, which getPlayer creates on first
 * request and then reuses from a map. play() checks two caller-supplied switches first, while
 * playAdhan() plays without checking them. Errors from loading or playback are caught and ignored,
 * so a failed sound is silent.
 */
package dev.telletra.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

class AdhanPlayer(ctx: Context) {
    private val appContext = ctx.applicationContext
    /**
     * Keyed by the requested name, so "page" and "tap" get separate players even though both load
     * the tap sound.
     */
    private val players = HashMap<String, MediaPlayer>()

    /**
     * These are lambdas that are re-evaluated on each play(), so callers can point them at live
     * settings.
     */
    var soundEnabled: () -> Boolean = { true }
    var salawatEnabled: () -> Boolean = { true }

    /**
     * Any unrecognised name falls back to the tap sound.
     */
    private fun soundResId(name: String): Int = when (name) {
        "page" -> R.raw.tap
        "complete" -> R.raw.complete
        "reminder" -> R.raw.reminder
        "tap" -> R.raw.tap
        "adhan" -> R.raw.adhan
        "salawat" -> R.raw.salawat
        else -> R.raw.tap
    }

    fun play(name: String) {
        if (!soundEnabled()) return
        if (name == "salawat" && !salawatEnabled()) return
        try {
            val player = getPlayer(name)
            // Rewinding first makes a repeated call restart the sound from the beginning, even if
            // it is still playing or has finished.
            player.seekTo(0)
            player.start()
        } catch (e: Exception) {}
    }

    fun playAdhan() {
        try {
            val player = getPlayer("adhan")
            player.seekTo(0)
            player.start()
        } catch (e: Exception) {}
    }

    fun stopAdhan() {
        try {
            players["adhan"]?.let {
                // The player is paused and rewound, not released, so it stays cached for the next
                // playAdhan().
                if (it.isPlaying) it.pause()
                it.seekTo(0)
            }
        } catch (e: Exception) {}
    }

    fun isAdhanPlaying(): Boolean = try {
        players["adhan"]?.isPlaying == true
    } catch (e: Exception) { false }

    fun preloadSounds() {
        // Warms up the cache for four names; adhan and tap are still created lazily on first play.
        for (name in arrayOf("page", "complete", "reminder", "salawat")) {
            try { getPlayer(name) } catch (e: Exception) {}
        }
    }

    fun getPlayer(name: String): MediaPlayer {
        players[name]?.let { return it }
        val player = MediaPlayer()
        val afd = appContext.resources.openRawResourceFd(soundResId(name))
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // use closes the asset descriptor once the data source is set; prepare() then loads
        // synchronously on the calling thread.
        afd.use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        player.prepare()
        // The player is cached only after prepare() succeeds, so a failed load is retried on the
        // next request.
        players[name] = player
        return player
    }
}

package dev.telletra.app

/** The layouts, views, icon and sound that Notif's cards and channels use. */
object NotifLayouts {
    val SALAWAT = R.layout.notif_salawat
    val ADHAN = R.layout.notif_adhan
}

object NotifIds {
    val SALAWAT_TITLE = R.id.salawat_title
    val PRAY = R.id.pray
    val CLOSE = R.id.close
    val TITLE = R.id.title
    val SUBTEXT = R.id.subtext
    val STOP = R.id.stop
}

object NotifIcons {
    val SMALL = R.drawable.notif_small
}

object NotifStrings {
    /** The salawat channel's sound, as the path part of an android.resource URI. */
    const val SOUND_RES = "raw/salawat"
}

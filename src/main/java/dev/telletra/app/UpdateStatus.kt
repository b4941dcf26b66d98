package dev.telletra.app

/** States of the self-update check. */
enum class UpdateStatus { Idle, Checking, UpToDate, Available, Failed }

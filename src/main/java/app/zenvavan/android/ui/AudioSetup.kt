package app.zenvavan.android.ui

/** One audio setup step, with an optional index. */
data class AudioSetup(val step: SetupStep, val index: Int?)

package app.zenvavan.android.ui

/** One audio setup step, with an optional index. */
internal data class AudioSetup(val step: SetupStep, val index: Int?)

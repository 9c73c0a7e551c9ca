package app.zenvavan.android

object SecondPhone {
    /** The companion call service saw a call come, change or go. */
    fun changed() {
        CompanionCalls.onChange?.invoke()
    }

    /** The log lines about calls, call audio and the engine, for a report. */
    fun callAudioLines(lines: List<String>): List<String> =
        lines.filter { line -> listOf("call", "Call", "audio", "Engine", "engine").any { it in line } }.takeLast(80)
}

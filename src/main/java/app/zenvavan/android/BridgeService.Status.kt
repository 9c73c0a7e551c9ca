package app.zenvavan.android

// Snapshot of the bridge state.
data class Status(
    val engine: Boolean,
    val client: String?,
    val clientAndroid: Boolean,
    val call: String,
    val number: String?,
    val bridged: Boolean,
    val audio: Boolean,
    val networks: List<Network>,
    val sims: ArrayList<Sim>,
    val engineStart: BridgeService.EngineStart,
)

package app.zenvavan.android.client

// One transfer in a batch: item index of count, with its progress fraction.
data class Transfer(val name: String, val index: Int, val count: Int, val progress: Float)

package app.zenvavan.android.client

// Общая навигационная логика: открыть папку или чат.
internal class OpenFolderAction(
    private val onRoute: (Route) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        // This always passes null and an empty string after the folder name.
        onRoute(Route.Folder(name, null, ""))
    }
}

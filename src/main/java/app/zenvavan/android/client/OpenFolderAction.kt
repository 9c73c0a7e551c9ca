package app.zenvavan.android.client

// Shared navigation: opens a folder or a chat.
internal class OpenFolderAction(
    private val onRoute: (Route) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        // This always passes null and an empty string after the folder name.
        onRoute(Route.Folder(name, null, ""))
    }
}

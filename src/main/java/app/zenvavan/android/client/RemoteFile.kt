/*
 * One remote file entry, which is a folder only when kind equals "folder".
 */
package app.zenvavan.android.client

data class RemoteFile(
    val path: String,
    val name: String,
    val size: Long,
    val time: Long,
    val mime: String,
    val kind: String,
) {
    val isFolder: Boolean
        get() = kind == "folder"
}

package app.zenvavan.android

import java.io.File

/** FileServer's last folder listing: its folder, sort and query [key], when it was built, and the files in order. */
class FileListing(val key: String, val time: Long, val files: List<File>)

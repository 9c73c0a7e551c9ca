// Stands for the path builder under the class name R8 merged it into (DrawResult), as the decompiled icon bodies use it.
package androidx.compose.ui.graphics.vector

/** The path builder of the icon bodies. */
typealias DrawResult = PathBuilder

/** A new path builder; [classId] picked the merged class's path-builder role. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun DrawResult(classId: Int) = PathBuilder()

// Stands for the JVM names of the Alignment and Modifier companions as the decompiled bodies name them.
package androidx.compose.ui

@Suppress("ClassName")
typealias `Alignment$Companion` = Alignment.Companion

@Suppress("ClassName")
typealias `Modifier$Companion` = Modifier.Companion

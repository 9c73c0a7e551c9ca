// Stands for the JVM name of the ComposeUiNode companion as the decompiled bodies name it.
package androidx.compose.ui.node

@Suppress("ClassName")
internal typealias `ComposeUiNode$Companion` = ComposeUiNode.Companion

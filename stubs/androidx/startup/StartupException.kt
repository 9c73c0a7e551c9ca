// Stands for the exception class that R8 merged Kotlin's NoWhenBranchMatchedException into.
package androidx.startup

typealias StartupException = NoWhenBranchMatchedException

// Stands for the runtime's produceState scope class, which is private to its file: the scope that produceState hands its producer.
package androidx.compose.runtime

internal typealias ProduceStateScopeImpl<T> = ProduceStateScope<T>

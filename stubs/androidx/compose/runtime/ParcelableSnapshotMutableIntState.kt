// Stands for Android Compose's parcelable int state: on this runtime mutableIntStateOf gives SnapshotMutableIntStateImpl.
package androidx.compose.runtime

internal typealias ParcelableSnapshotMutableIntState = SnapshotMutableIntStateImpl

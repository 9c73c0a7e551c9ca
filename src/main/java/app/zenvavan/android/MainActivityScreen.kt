package app.zenvavan.android

/**
 * Screens of MainActivity; ordinals run from HOME (0) to GUIDE (4).
 */
enum class `MainActivity$Screen` {
    HOME,
    SETTINGS,
    ADVANCED,
    ACCOUNT,
    GUIDE,
}

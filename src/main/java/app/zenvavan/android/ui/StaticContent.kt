/*
 * Supplies small Compose content blocks through one Function2 object, where classId picks the
 * block that runs when it is invoked with a composer and an Int of changed flags. Most branches
 * follow one pattern: they ask the composer through shouldExecute whether to run, then either emit
 * a Text read from a string resource or an Icon, or call skipToGroupEnd. Branch 2 builds a vector
 * image once and keeps it in the static RectKt._visibility field, so every instance reuses it.
 * Branches 0, 17, 18 and 19 instead hand the composer to other composable functions.
 */
package app.zenvavan.android.ui

import androidx.compose.material.icons.filled.AddKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.DpKt
import androidx.compose.ui.unit.dp

import app.zenvavan.android.R


/**
 * Shared lambda body selected by [classId]: composable content slots of the guide and client
 * screens.
 */
class StaticContent(
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Discards its first argument, so StaticContent(5, 3) behaves exactly like StaticContent(3)
     * and runs branch 3.
     */
    constructor(ignored: Int, classId: Int) : this(classId)

    /**
     * p1 must be the ComposerImpl in every branch, and p2 the changed Int in branches 1 to 16.
     * Branches 0, 17, 18 and 19 never read p2, so any value is accepted there, and the result is
     * always Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
       // Any classId outside 0 to 19, negative values included, does nothing, and each branch
       // casts p1 and p2 without checks, so a mismatched argument type throws ClassCastException.
       when (classId) {
           // Ignores the incoming changed flags and always passes updateChangedFlags(1) with the
           // composer to WifiPicture, leaving any skip decision to that function.
           0 -> { WifiPicture(AnchoredGroupPath.updateChangedFlags(1), p1 as ComposerImpl); return Unit }
    
    1 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        // The first argument is only the lowest bit of changed, and the second is false only when
        // the low two bits are exactly 2. For changed = 6, 6 and 3 = 2 gives false, while changed
        // = 0 or 1 gives true; every later branch repeats this test.
        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            // The text is read through stringResource with this composer, and the trailing numeric
            // arguments are identical in every text branch except branch 8.
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_files_preview, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            // Taken when shouldExecute returns false, so the composer skips the rest of this group
            // without emitting the text.
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    2 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            // The built vector is cached so it is only created once
            IconKt.Icon_ww6aTOc(
                RectKt._visibility ?: androidx.compose.ui.graphics.vector.ImageVector.Builder(
                    name = "Filled.Visibility", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                    viewportWidth = 24.0f, viewportHeight = 24.0f, autoMirror = false
                ).apply {
                    // The path lies in a 24 by 24 viewport and has three closed subpaths. The
                    // first is an outline running from (12, 4.5) out to x = 1 and x = 23, the
                    // second a circle of radius 5 about (12, 12), and the third a circle of radius
                    // 3 about the same centre.
                    path(fill = androidx.compose.ui.graphics.SolidColor(androidx.compose.ui.graphics.Color.Black)) {
                        moveTo(12.0f, 4.5f)
                        curveTo(7.0f, 4.5f, 2.73f, 7.61f, 1.0f, 12.0f)
                        curveToRelative(1.73f, 4.39f, 6.0f, 7.5f, 11.0f, 7.5f)
                        // Relative commands measure from the current point: from (1, 12) the
                        // offset (11, 7.5) lands at (12, 19.5). This reflective curve mirrors the
                        // previous control point, so only its second control point and end are
                        // given, ending at (23, 12).
                        reflectiveCurveToRelative(9.27f, -3.11f, 11.0f, -7.5f)
                        curveToRelative(-1.73f, -4.39f, -6.0f, -7.5f, -11.0f, -7.5f)
                        close()
                        moveTo(12.0f, 17.0f)
                        // Each segment moves 5 units in x and y, so the four segments visit (7,
                        // 12), (12, 7) and (17, 12) before returning to (12, 17).
                        curveToRelative(-2.76f, 0.0f, -5.0f, -2.24f, -5.0f, -5.0f)
                        reflectiveCurveToRelative(2.24f, -5.0f, 5.0f, -5.0f)
                        reflectiveCurveToRelative(5.0f, 2.24f, 5.0f, 5.0f)
                        reflectiveCurveToRelative(-2.24f, 5.0f, -5.0f, 5.0f)
                        close()
                        moveTo(12.0f, 9.0f)
                        // Same construction with a radius of 3, visiting (9, 12), (12, 15) and
                        // (15, 12) before returning to (12, 9).
                        curveToRelative(-1.66f, 0.0f, -3.0f, 1.34f, -3.0f, 3.0f)
                        reflectiveCurveToRelative(1.34f, 3.0f, 3.0f, 3.0f)
                        reflectiveCurveToRelative(3.0f, -1.34f, 3.0f, -3.0f)
                        reflectiveCurveToRelative(-1.34f, -3.0f, -3.0f, -3.0f)
                        close()
                    }
                }.build().also { RectKt._visibility = it },
                null, null, 0L, composer, 48, 12
            )
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    3 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_forget_dialog_text, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    4 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_settings_role_title, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    5 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.client_role_dialog_text, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    6 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.settings_language_title, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    7 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.signin_tel, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    8 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            // Unlike the other text branches, this one shows a fixed literal rather than a string
            // resource and passes 6 instead of 0 as the first flag argument after the composer.
            TextKt.Text__4IGK_g("09xxxxxxxxx", null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, composer, 6, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    9 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.signin_code, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    10 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.signin_referral, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    11 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.signin_referral_hint, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    12 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        // Emits nothing whichever way shouldExecute answers, and only calls skipToGroupEnd when
        // execution is not needed.
        if (!composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    13 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            // Shows the same settings_language_title resource as branch 6, so editing that string
            // changes both slots.
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.settings_language_title, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    14 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            // The icon comes from AddKt.getKeyboardArrowRight(), and null is passed where
            // Material3's Icon takes its content description, as in branch 2.
            IconKt.Icon_ww6aTOc(AddKt.getKeyboardArrowRight(), null, null, 0L, composer, 48, 12)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    15 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.new_code_dialog_title, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    16 -> { val composer = p1 as ComposerImpl
    val changed = p2 as Int

        if (composer.shouldExecute(changed and 0x0001, (changed and 0x0003) != 0x0002)) {
            TextKt.Text__4IGK_g(DpKt.stringResource(R.string.new_code_dialog_text, composer), null, 0L, 0L,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        } else {
            composer.skipToGroupEnd()
        }
     ; return Unit }
    
    // Branches 17, 18 and 19 follow branch 0: p2 is ignored and the callee receives
    // updateChangedFlags(1) and the composer.
    17 -> { PairingCodePicture(AnchoredGroupPath.updateChangedFlags(1), p1 as ComposerImpl); return Unit }
    
    18 -> { WirelessDebuggingPicture(AnchoredGroupPath.updateChangedFlags(1), p1 as ComposerImpl); return Unit }
    
    19 -> { CallsOffNotice(AnchoredGroupPath.updateChangedFlags(1), p1 as ComposerImpl); return Unit }
    
       }
       // Reached only when no branch matched, because every branch returns Unit itself.
       return Unit
    }
}

/*
 * Renders one of several small pieces of Compose UI, chosen by classId and driven by the one
 * MutableState each instance holds. Compose calls invoke with a composer and a changed bitmask.
 * Every branch first asks the composer whether to run, and otherwise skips to the end of its
 * group. Branches that switch on the state's value open one replace group per outcome and close it
 * before returning, so start and end calls stay paired. The computer icon is built on first use
 * and kept in a shared field on AddKt for later calls.
 */
package app.zenvavan.android

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.icons.filled.AddKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.DpKt
import app.zenvavan.android.client.Contact
import app.zenvavan.android.client.CopyContactsCard
import app.zenvavan.android.client.ClientStyleKt

/**
 * The type of state's value depends on classId: a Screen for 0, a nullable List of CopyContactInfo
 * for 2, and a Boolean for 3, 4 and every other value. Case 1 only hands state on to
 * ContactNameFieldContent. A value of the wrong type fails the cast when this content composes.
 */
class StateBodies(state: MutableState<*>, classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Fixed at construction, so one instance always renders the same branch of invoke.
     */
    @JvmField
    val classId: Int = classId

    /**
     * Read inside composition in every branch, so a new value makes Compose recompose that branch.
     * Case 0 also passes it to the OpenScreen callbacks, and case 1 passes it to
     * ContactNameFieldContent.
     */
    @JvmField
    val state: MutableState<*> = state

    // Each classId selects which composable content this instance renders.
    override fun invoke(receiver: Any?, composer: Any?, changed: Any?): Any? {
        // Base modifier for the size modifiers in cases 3, 4 and the default branch.
        val companion = Modifier.Companion
        when (classId) {
            0 -> {
                val composerImpl = composer as ComposerImpl
                val intValue = changed as Int
                // The second argument is false only when the masked bits equal 16 exactly. For
                // example, changed = 16 gives 16 and false, while changed = 17 gives 17 and true.
                // When shouldExecute returns false, the branch skips instead of emitting.
                if (composerImpl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // Both icon buttons appear only on the HOME screen. Any other screen opens an
                    // empty group with a different key, so nothing is drawn.
                    if ((state.value as MainActivity.Screen) == MainActivity.Screen.HOME) {
                        composerImpl.startReplaceGroup(1083813596)
                        composerImpl.startReplaceGroup(1083860902)
                        // The click callback is rebuilt only when state differs from the one last
                        // seen here or the slot is still empty. Otherwise the remembered instance
                        // is reused across recompositions.
                        val stateChanged = composerImpl.changed(state)
                        var rememberedValue = composerImpl.rememberedValue()
                        val empty = Composer.Empty
                        if (stateChanged || rememberedValue === empty) {
                            // OpenScreen gets the shared state and an id, 12 for this settings
                            // button and 13 for the account button below.
                            rememberedValue = OpenScreen(state, 12)
                            composerImpl.updateRememberedValue(rememberedValue)
                        }
                        CardKt.IconButton(rememberedValue as Function0<*>, null, false, null, settingsIcon, composerImpl, 196608)
                        composerImpl.end(false)
                        val stateChanged2 = composerImpl.changed(state)
                        var rememberedValue2 = composerImpl.rememberedValue()
                        if (stateChanged2 || rememberedValue2 === empty) {
                            rememberedValue2 = OpenScreen(state, 13)
                            composerImpl.updateRememberedValue(rememberedValue2)
                        }
                        CardKt.IconButton(rememberedValue2 as Function0<*>, null, false, null, accountIcon, composerImpl, 196608)
                    } else {
                        composerImpl.startReplaceGroup(1073384421)
                    }
                    // Closes whichever outer group was opened, the HOME one or the empty one, so
                    // both paths end with the same depth.
                    composerImpl.end(false)
                } else {
                    // Nothing is re-emitted, and what was composed last time stays in place.
                    composerImpl.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composerImpl2 = composer as ComposerImpl
                val intValue3 = changed as Int
                if (composerImpl2.shouldExecute(intValue3 and 1, (intValue3 and 0x11) != 16)) {
                    ClientStyleKt.SectionHeader(DpKt.stringResource(R.string.client_contact_name, composerImpl2), composerImpl2, 0)
                    // The field content is wrapped with rememberComposableLambda under a fixed
                    // key, so the lambda is kept across recompositions and only state flows into
                    // it.
                    ClientStyleKt.GroupCard(null, Expect_jvmKt.rememberComposableLambda(155732034, ContactNameFieldContent(state, 3), composerImpl2), composerImpl2, 48)
                } else {
                    composerImpl2.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composerImpl4 = composer as ComposerImpl
                val intValue7 = changed as Int
                if (composerImpl4.shouldExecute(intValue7 and 1, (intValue7 and 0x11) != 16)) {
                    // The cast is unchecked, so only the use of the elements is typed. A null
                    // value makes the !! on the next line throw during composition.
                    @Suppress("UNCHECKED_CAST")
                    val value = state.value as List<Contact>?
                    CopyContactsCard(value!!, composerImpl4, 0)
                } else {
                    composerImpl4.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val composerImpl6 = composer as ComposerImpl
                val intValue11 = changed as Int
                if (composerImpl6.shouldExecute(intValue11 and 1, (intValue11 and 0x11) != 16)) {
                    if (state.value as Boolean) {
                        composerImpl6.startReplaceGroup(-1385536792)
                        ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(SizeKt.size_3ABfNKs(companion, 22f), 0L, 2f, 0L, 0, composerImpl6, 390, 26)
                    } else {
                        composerImpl6.startReplaceGroup(-1385534481)
                        TextKt.Text__4IGK_g(DpKt.stringResource(R.string.signin_send, composerImpl6), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composerImpl6, 0, 0, 131070)
                    }
                    composerImpl6.end(false)
                } else {
                    composerImpl6.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val composerImpl8 = composer as ComposerImpl
                val intValue15 = changed as Int
                if (composerImpl8.shouldExecute(intValue15 and 1, (intValue15 and 0x11) != 16)) {
                    // Same pattern as case 3, but the idle state shows the verify label instead of
                    // send.
                    if (state.value as Boolean) {
                        composerImpl8.startReplaceGroup(-375222479)
                        ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(SizeKt.size_3ABfNKs(companion, 22f), 0L, 2f, 0L, 0, composerImpl8, 390, 26)
                    } else {
                        composerImpl8.startReplaceGroup(-375220166)
                        TextKt.Text__4IGK_g(DpKt.stringResource(R.string.signin_verify, composerImpl8), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composerImpl8, 0, 0, 131070)
                    }
                    composerImpl8.end(false)
                } else {
                    composerImpl8.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composerImpl10 = composer as ComposerImpl
                val intValue19 = changed as Int
                if (composerImpl10.shouldExecute(intValue19 and 1, (intValue19 and 0x11) != 16)) {
                    // Unlike cases 3 and 4, each outcome closes its own group inside the branch.
                    // The spacer and label that follow are emitted in both cases, outside any
                    // replace group.
                    if (state.value as Boolean) {
                        composerImpl10.startReplaceGroup(-5640271)
                        ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(SizeKt.size_3ABfNKs(companion, 18f), 0L, 2f, 0L, 0, composerImpl10, 390, 26)
                        composerImpl10.end(false)
                    } else {
                        composerImpl10.startReplaceGroup(-5543427)
                        // The vector is taken from a field shared by every instance, so only the
                        // first composition that finds it null builds the icon.
                        var vector: ImageVector? = AddKt._computer
                        // Builds the Filled.Computer icon once and caches it.
                        if (vector == null) {
                            val builder = ImageVector.Builder("Filled.Computer", 24f, 24f, 24f, 24f, 0L, 0, false, 96)
                            val color = SolidColor(Color.Black)
                            val path: PathBuilder = `BackEventCompat$$ExternalSyntheticOutline0`.m(20f, 18f)
                            path.curveToRelative(1.1f, 0f, 1.99f, -0.9f, 1.99f, -2f)
                            path.lineTo(22f, 6f)
                            path.curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
                            path.horizontalLineTo(4f)
                            path.curveToRelative(-1.1f, 0f, -2f, 0.9f, -2f, 2f)
                            path.verticalLineToRelative(10f)
                            path.curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                            // With horizontalLineTo(0) and the relative moves that follow, this
                            // sub-path closes into a band across the full 24-unit width that is 2
                            // units tall.
                            path.horizontalLineTo(0f)
                            path.verticalLineToRelative(2f)
                            path.horizontalLineToRelative(24f)
                            path.verticalLineToRelative(-2f)
                            path.horizontalLineToRelative(-4f)
                            path.close()
                            // The second sub-path is the rectangle from x 4 to 20 and y 6 to 16.
                            // That is 16 by 10, which matches the relative moves.
                            path.moveTo(4f, 6f)
                            path.horizontalLineToRelative(16f)
                            path.verticalLineToRelative(10f)
                            path.horizontalLineTo(4f)
                            path.verticalLineTo(6f)
                            path.close()
                            builder.addPath(path.nodes, fill = color)
                            vector = builder.build()
                            // Stored so that later calls on any instance skip the path building.
                            AddKt._computer = vector
                        }
                        IconKt.Icon_ww6aTOc(vector, null, SizeKt.size_3ABfNKs(companion, 18f), 0L, composerImpl10, 432, 8)
                        composerImpl10.end(false)
                    }
                    // The 8-unit spacer sits between the icon or spinner and the label, whichever
                    // state.value is.
                    OffsetKt.Spacer(composerImpl10, SizeKt.size_3ABfNKs(companion, 8f))
                    // The state is read again here, so the label follows the same flag as the
                    // icon. True selects the working text and false the plain computer text.
                    TextKt.Text__4IGK_g(DpKt.stringResource(if (state.value as Boolean) R.string.pairing_computer_working else R.string.pairing_computer, composerImpl10), null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composerImpl10, 0, 0, 131070)
                } else {
                    composerImpl10.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

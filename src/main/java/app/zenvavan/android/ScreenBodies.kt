/*
 * Supplies the bodies of several composable lambdas through one Function3, with classId choosing
 * the body: the main activity's screen switch, a chat dropdown menu, a three-item menu, an iOS
 * settings card, a referral card, the pairing card and a settings group. Each body casts its four
 * captured values to the types it needs and takes the composer and changed flags from the second
 * and third arguments. It then either emits its UI or skips to the end of its group. Callbacks
 * handed to child composables are cached in the composer's remembered slots and rebuilt only when
 * one of their inputs reports a change or the slot is still empty. The main screen body also
 * derives the setup step list and the next audio setup step from the activity's state on every
 * run.
 */
package app.zenvavan.android

import android.content.Context
import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.throwIllegalArgumentException
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpKt
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.MenuItemClick
import app.zenvavan.android.client.PinToggleAction
import app.zenvavan.android.client.ClientStyleKt
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.client.ToggleBlockAction
import app.zenvavan.android.client.Route
import app.zenvavan.android.ui.ReferralCodeAction
import app.zenvavan.android.ui.StatePairAction
import app.zenvavan.android.ui.AppState
import app.zenvavan.android.ui.AudioSetup
import app.zenvavan.android.ui.GuideKt
import app.zenvavan.android.ui.GuideCheckedContent
import app.zenvavan.android.ui.SettingsScreensKt
import app.zenvavan.android.ui.SetupStep

/**
 * Composable lambda bodies of several screens; [classId] selects which body runs.
 */
class ScreenBodies(
    val captured0: Any?,
    val captured1: Any?,
    val captured2: Any?,
    val captured3: Any?,
    val classId: Int,
) : Function3<Any?, Any?, Any?, Any> {

    // Pairing card: title, QR code, network hints and the connect button.
    private fun invokeHomeScreen(receiver: Any?, composer: Any?, changedFlags: Any?): Any {
        // The captures are cast to the types this body needs. An instance with classId 5 but other
        // captures fails here with ClassCastException before anything is emitted.
        val hotspotNames = captured0 as List<*>
        val state = captured1 as AppState
        val connectTarget = captured2 as String
        val bitmap = captured3 as AndroidImageBitmap
        val impl = composer as ComposerImpl
        val intValue = changedFlags as Int
        // shouldExecute decides from the changed flags whether to emit the body. When it returns
        // false, the else branch skips the whole group so the stored slots stay aligned with the
        // previous composition.
        if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
            // One fill-max-width modifier serves both the column and the first two texts, so the
            // title and the scan hint also stretch across the card.
            val element = SizeKt.FillWholeMaxWidth
            val modifier = OffsetKt.padding_3ABfNKs(element, 20f)
            val horizontal = Alignment.CenterHorizontally
            // The column centres every child horizontally, including the QR box, the network line
            // and the connect button.
            val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, horizontal, impl, 48)
            // Node setup from here to the modifier write keeps a fixed order: read the key hash
            // and local scope, start a reusable node, create or reuse it, then apply measure
            // policy, locals, key hash and modifier. The end(true) at the bottom of the body
            // closes this column.
            val hashCode = impl.compositeKeyHashCode.hashCode()
            val map = impl.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(impl, modifier)
            val constructor = ComposeUiNode.Constructor
            impl.startReusableNode()
            // inserting is true only while the composer is building new slots, so createNode runs
            // when the column first appears and useNode attaches to the existing node on later
            // passes.
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, map, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on first insertion or when it differs from the value
            // remembered for this node, so an unchanged hash costs no write on recomposition.
            if (impl.inserting || impl.rememberedValue() != hashCode) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode, impl, hashCode, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            AnchoredGroupPath.set_impl(impl, modifier1, setModifier)
            // Strings come from resources through the composer, so a configuration change such as
            // a new locale is picked up on the next composition.
            val title = DpKt.stringResource(R.string.pairing_title, impl)
            val local = TypographyKt.LocalTypography
            TextKt.Text__4IGK_g(title, element, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                (impl.consume(local) as Typography).titleMedium, impl, 48, 0, 65532)
            val scanText = DpKt.stringResource(R.string.pairing_scan, impl)
            val bodySmall = (impl.consume(local) as Typography).bodySmall
            val local1 = ColorSchemeKt.LocalColorScheme
            TextKt.Text__4IGK_g(scanText, element, (impl.consume(local1) as ColorScheme).onSurfaceVariant, 0L, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, bodySmall, impl, 48, 0, 65528)
            // 16 dp is both the gap above the QR box and the corner radius of that box.
            val f = 16f
            val companion = Modifier
            OffsetKt.Spacer(impl, SizeKt.size_3ABfNKs(companion, f))
            // Clipping is applied before the white background, so the background is painted inside
            // the rounded outline rather than as a plain rectangle.
            val modifier2 = ImageKt.background_bw27NRU(
                ClipKt.clip(companion, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(f)),
                Color.White,
                RectangleShape
            )
            val f1 = 12f
            val modifier3 = OffsetKt.padding_3ABfNKs(modifier2, f1)
            // A second node, a box, wraps the QR image using the same create-or-reuse sequence as
            // the column; its own end(true) follows the image.
            val policy1 = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val hashCode1 = impl.compositeKeyHashCode.hashCode()
            val map1 = impl.currentCompositionLocalScope()
            val modifier4 = AbsoluteAlignment.materializeModifier(impl, modifier3)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, policy1, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, map1, setLocals)
            if (impl.inserting || impl.rememberedValue() != hashCode1) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode1, impl, hashCode1, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, modifier4, setModifier)
            // The bitmap is drawn at 220 dp square, with its content description taken from
            // resources for accessibility services.
            ImageKt.Image_5h_nEew(bitmap, DpKt.stringResource(R.string.pairing_qr_description, impl),
                SizeKt.size_3ABfNKs(companion, 220f), impl, 384, 248)
            // Closes the box node, so the spacer and the texts that follow become children of the
            // column again.
            impl.end(true)
            OffsetKt.Spacer(impl, SizeKt.size_3ABfNKs(companion, f1))
            // The outer replace group wraps the network line. The inner groups use different keys
            // for the with-hotspot and without-hotspot branches, so the formatted stringResource
            // call has slots only in the branch that ran.
            impl.startReplaceGroup(-1545327369)
            val parts = arrayOfNulls<String>(2)
            var hotspotText: String? = null
            // Hotspot names are joined with a middle dot, so names A and B give A · B. An empty
            // list joins to an empty string, which ifEmpty turns into null, and then no hotspot
            // text is built.
            val hotspot = hotspotNames.joinToString(" \u00b7 ").ifEmpty { null }
            if (hotspot == null) {
                impl.startReplaceGroup(-660631283)
            } else {
                impl.startReplaceGroup(-660631282)
                hotspotText = DpKt.stringResource(R.string.pairing_hotspot, arrayOf<Any>(hotspot), impl)
            }
            impl.end(false)
            parts[0] = hotspotText
            // The second slot takes the first host from the app state. An empty host list leaves
            // it null.
            parts[1] = state.hosts.firstOrNull()
            // Null slots are dropped before joining with a spaced middle dot. Hotspot text H and
            // host h give H  ·  h, a host alone gives just h, and neither gives an empty string.
            val joined = parts.filterNotNull().joinToString("  \u00b7  ")
            // An empty result means neither a hotspot nor a host is known, so the
            // pairing_no_network resource text is shown instead.
            val networkText = if (joined.length == 0) DpKt.stringResource(R.string.pairing_no_network, impl) else joined
            // Closes the outer replace group opened before the hotspot check, which keeps the
            // group nesting balanced whichever inner branch ran.
            impl.end(false)
            val style = TextStyle.`copy_p1EtxEg$default`((impl.consume(local) as Typography).bodySmall, 0L, 0L, null,
                null, 0L, 1, 0L, null, 16711679)
            TextKt.Text__4IGK_g(networkText, null, (impl.consume(local1) as ColorScheme).onSurfaceVariant, 0L, null,
                null, 0L, null, TextAlign(3), 0L, 0, false, 0, 0, style, impl, 0, 0, 65018)
            OffsetKt.Spacer(impl, SizeKt.size_3ABfNKs(companion, f1))
            // The connect button receives the captured connectTarget string unchanged.
            GuideKt.ConnectComputerButton(connectTarget, impl, 0)
            // Closes the column node that was opened at the top of the body.
            impl.end(true)
        } else {
            impl.skipToGroupEnd()
        }
        // The Function3 contract requires a return value, so Unit is returned whether the UI was
        // emitted or skipped.
        return Unit
    }

    /**
     * Dispatches on classId: 0 to 4 run inline bodies, 5 delegates to invokeHomeScreen, and any
     * other value runs the settings group body. empty is the sentinel the composer returns for a
     * remembered slot that has never been written, and every cached callback below is tested
     * against it.
     */
    override fun invoke(receiver: Any?, composer: Any?, changedFlags: Any?): Any {
        val companion = Modifier
        val empty = Composer.Companion.Empty
        return when (classId) {
            0 -> {
                // Body of the main activity's content. The receiver is the padding supplied by the
                // enclosing layout, and screenState selects which screen fills it.
                val mainActivity = captured0 as MainActivity
                val managedActivityResultLauncher = captured1 as ManagedActivityResultLauncher<*, *>
                val screenState = captured2 as MutableState<*>
                val guideStep = captured3 as State<*>
                val padding = receiver as PaddingValues
                val impl = composer as ComposerImpl
                val intValue = changedFlags as Int
                // When the caller's flags say nothing about padding (both bits under mask 6 are
                // zero), padding is compared with its stored value: the flags gain 4 if it
                // changed, or 2 if not. Otherwise the caller's flags are used as they stand.
                val changed = if ((intValue and 6) == 0) intValue or (if (impl.changed(padding)) 4 else 2) else intValue
                // The skip decision uses the padding-adjusted flags, so a changed padding alone is
                // enough to run the body.
                if (impl.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
                    // Each Screen ordinal gets its own replace group key, so switching screens
                    // replaces the previous screen's slots instead of reusing them.
                    when ((screenState.value as MainActivity.Screen).ordinal) {
                        0 -> {
                            impl.startReplaceGroup(-204190255)
                            val state = mainActivity.state
                            // The permission request callback captures both the activity and the
                            // launcher, so a new instance of either one rebuilds it.
                            val permissionsChanged = impl.changedInstance(mainActivity) or
                                impl.changedInstance(managedActivityResultLauncher)
                            var remembered = impl.rememberedValue()
                            if (permissionsChanged || remembered === empty) {
                                remembered = SetupCallbacks(0, mainActivity, managedActivityResultLauncher)
                                impl.updateRememberedValue(remembered)
                            }
                            val requestPermissions = remembered as (Array<String>) -> Any?
                            val listBuilder = mutableListOf<SetupStep>()
                            // Required and optional permissions share one position in the list. If
                            // any required permission is missing, only the required step is added;
                            // optional permissions are offered only after every required one is
                            // granted.
                            if (mainActivity.state.missingRequired.isNotEmpty()) {
                                val action = AskMissingPermissions(requestPermissions, mainActivity, 0)
                                listBuilder.add(
                                    SetupStep(
                                        R.string.setup_call_permissions_title,
                                        R.string.setup_call_permissions_detail,
                                        R.string.setup_action_allow,
                                        false,
                                        action
                                    )
                                )
                            } else {
                                if (mainActivity.state.missingOptional.isNotEmpty()) {
                                    val action = AskMissingPermissions(requestPermissions, mainActivity, 1)
                                    listBuilder.add(
                                        SetupStep(
                                            R.string.setup_optional_permissions_title,
                                            R.string.setup_optional_permissions_detail,
                                            R.string.setup_action_allow,
                                            false,
                                            action
                                        )
                                    )
                                }
                            }
                            // The files and battery steps do not depend on the permission steps or
                            // on each other, so the list holds zero to three entries. For example,
                            // missing optional permissions plus battery restriction give two
                            // steps, in that order.
                            if (!mainActivity.state.filesAccess) {
                                val action = MainActivityActions(mainActivity, 13)
                                listBuilder.add(
                                    SetupStep(
                                        R.string.setup_files_title,
                                        R.string.setup_files_detail,
                                        R.string.setup_action_allow,
                                        false,
                                        action
                                    )
                                )
                            }
                            if (!mainActivity.state.batteryUnrestricted) {
                                val action = MainActivityActions(mainActivity, 14)
                                listBuilder.add(
                                    SetupStep(
                                        R.string.setup_battery_title,
                                        R.string.setup_battery_detail,
                                        R.string.setup_action_remove,
                                        false,
                                        action
                                    )
                                )
                            }
                            // Copied into a read-only list before it is handed to HomeScreen.
                            val build = listBuilder.toList()
                            val bridge = mainActivity.state.bridge
                            // engineRunning is false both when there is no bridge and when the
                            // bridge reports the engine off.
                            val engineRunning = bridge != null && bridge.engine
                            val ready = ShizukuEngine.State.READY
                            // The audio engine setup step to show next, if any.
                            val setup: AudioSetup? = run {
                                // Checks run in a fixed priority order, and the first match ends
                                // the block through return@run. With the engine running, the only
                                // possible step is the USB debugging prompt: USB debugging off,
                                // ADB not toggleable and Shizuku not READY. Every other running
                                // case falls through to null.
                                if (engineRunning) {
                                    if (mainActivity.state.usbDebuggingOff) {
                                        if (!mainActivity.state.adbCanToggle) {
                                            if (mainActivity.state.shizuku != ready) {
                                                val action = MainActivityActions(mainActivity, 8)
                                                val step = SetupStep(
                                                    R.string.usb_debugging_off_title,
                                                    R.string.usb_debugging_off_detail,
                                                    R.string.setup_action_open,
                                                    false,
                                                    action
                                                )
                                                return@run AudioSetup(step, 4)
                                            }
                                        }
                                    }
                                }
                                // With the engine stopped but Shizuku READY, no step is chosen.
                                // Otherwise the checks go from Shizuku permission through
                                // developer options, wireless debugging, pairing and the ADB
                                // switch to the engine start result.
                                if (!engineRunning) {
                                    if (mainActivity.state.shizuku != ready) {
                                        // A missing Shizuku permission is checked before any ADB
                                        // setting. It is the only step whose AudioSetup gets null
                                        // as its second value.
                                        if (mainActivity.state.shizuku == ShizukuEngine.State.NO_PERMISSION) {
                                            val action = EngineStartAction(24)
                                            val step = SetupStep(
                                                R.string.setup_shizuku_permission_title,
                                                R.string.setup_shizuku_permission_detail,
                                                R.string.setup_action_allow,
                                                false,
                                                action
                                            )
                                            return@run AudioSetup(step, null)
                                        }
                                        if (!mainActivity.state.adbDevOptions) {
                                            // Only ordinals 0 to 2 map to a detail text. Any other
                                            // brand value throws NoWhenBranchMatchedException during
                                            // composition.
                                            val detailRes = when (MainActivity.guideBrand().ordinal) {
                                                0 -> R.string.setup_devopts_detail_default
                                                1 -> R.string.setup_devopts_detail_xiaomi
                                                2 -> R.string.setup_devopts_detail_samsung
                                                else -> throw NoWhenBranchMatchedException()
                                            }
                                            val action = MainActivityActions(mainActivity, 9)
                                            val step = SetupStep(
                                                R.string.setup_devopts_title,
                                                detailRes,
                                                R.string.setup_action_open,
                                                false,
                                                action
                                            )
                                            // The second AudioSetup value grows as the checks
                                            // advance: 1 for developer options, 2 for wireless
                                            // debugging, 3 for both pairing and the ADB switch,
                                            // and 4 for the USB debugging and engine steps.
                                            return@run AudioSetup(step, 1)
                                        }
                                        if (!mainActivity.state.adbWifi) {
                                            val action = MainActivityActions(mainActivity, 10)
                                            val step = SetupStep(
                                                R.string.setup_wifi_title,
                                                R.string.setup_wifi_detail,
                                                R.string.setup_action_open,
                                                false,
                                                action
                                            )
                                            return@run AudioSetup(step, 2)
                                        }
                                        if (!mainActivity.state.adbPaired) {
                                            val action = MainActivityActions(mainActivity, 11)
                                            val step = SetupStep(
                                                R.string.setup_pair_title,
                                                R.string.setup_pair_detail,
                                                R.string.setup_action_start,
                                                false,
                                                action
                                            )
                                            return@run AudioSetup(step, 3)
                                        }
                                        // The ADB-off step appears only when the app cannot toggle
                                        // ADB itself. When it can, control goes straight on to the
                                        // engine start checks.
                                        if (!mainActivity.state.adbOn) {
                                            if (!mainActivity.state.adbCanToggle) {
                                                val action = MainActivityActions(mainActivity, 12)
                                                val step = SetupStep(
                                                    R.string.setup_wd_title,
                                                    R.string.setup_wd_detail,
                                                    R.string.setup_action_open,
                                                    false,
                                                    action
                                                )
                                                return@run AudioSetup(step, 3)
                                            }
                                        }
                                        val bridge1 = mainActivity.state.bridge
                                        // A null bridge makes this comparison false, so a missing
                                        // bridge at this point leads to the starting step rather
                                        // than the failure step.
                                        if (bridge1?.engineStart == BridgeService.EngineStart.FAILED) {
                                            val action = EngineStartAction(25)
                                            val step = SetupStep(
                                                R.string.setup_engine_failed_title,
                                                R.string.setup_engine_failed_detail,
                                                R.string.setup_action_retry,
                                                false,
                                                action
                                            )
                                            return@run AudioSetup(step, 4)
                                        }
                                        // This is the fallback once every prerequisite passes but
                                        // the engine is not running. It is the only step built
                                        // with true as the fourth SetupStep argument.
                                        val action = EngineStartAction(26)
                                        val step = SetupStep(
                                            R.string.setup_engine_starting_title,
                                            R.string.setup_engine_starting_detail,
                                            R.string.setup_action_retry,
                                            true,
                                            action
                                        )
                                        return@run AudioSetup(step, 4)
                                    }
                                }
                                null
                            }
                            // The guide callback is keyed on screenState alone. The step callback
                            // captures both guideStep and screenState, so a change to either
                            // rebuilds it.
                            val screenChanged = impl.changed(screenState)
                            var onGuide = impl.rememberedValue()
                            if (screenChanged || onGuide === empty) {
                                onGuide = OpenScreen(screenState, 9)
                                impl.updateRememberedValue(onGuide)
                            }
                            val stepChanged = impl.changed(guideStep) or impl.changed(screenState)
                            var onStep = impl.rememberedValue()
                            if (stepChanged || onStep === empty) {
                                onStep = SetupCallbacks(21, guideStep, screenState)
                                impl.updateRememberedValue(onStep)
                            }
                            // padding is HomeScreen's fourth parameter, so its change bits move
                            // nine places left from the lambda's first slot and are masked to that
                            // position.
                            GuideKt.HomeScreen(
                                state,
                                build,
                                setup,
                                padding,
                                onGuide as Function0<Unit>,
                                onStep as Function1<Int, Unit>,
                                impl,
                                changed shl 9 and 0x1c00
                            )
                            // Closes the Home screen's replace group before the when expression
                            // ends.
                            impl.end(false)
                        }

                        1 -> {
                            impl.startReplaceGroup(-204168056)
                            val state = mainActivity.state
                            // Each settings callback has its own remembered slot and is rebuilt
                            // whenever the activity instance changes. The two function references
                            // bind setEnabled and setLanguage on that activity.
                            val enabledChanged = impl.changedInstance(mainActivity)
                            var remembered = impl.rememberedValue()
                            if (enabledChanged || remembered === empty) {
                                val functionReference = ActivitySetterReference(
                                    1, mainActivity, MainActivity::class.java, "setEnabled", "setEnabled(Z)V", 0, 0, 8
                                )
                                impl.updateRememberedValue(functionReference)
                                remembered = functionReference
                            }
                            val onSetEnabled = remembered as Function1<Boolean, Unit>
                            val changedInstance1 = impl.changedInstance(mainActivity)
                            var remembered1 = impl.rememberedValue()
                            if (changedInstance1 || remembered1 === empty) {
                                remembered1 = MainActivityActions(mainActivity, 4)
                                impl.updateRememberedValue(remembered1)
                            }
                            val function1 = remembered1 as Function0<Unit>
                            val screenChanged = impl.changed(screenState)
                            var remembered2 = impl.rememberedValue()
                            if (screenChanged || remembered2 === empty) {
                                remembered2 = OpenScreen(screenState, 11)
                                impl.updateRememberedValue(remembered2)
                            }
                            val function2 = remembered2 as Function0<Unit>
                            // language is read again on every composition of this branch and is
                            // not cached in a slot.
                            val language = mainActivity.language()
                            val changedInstance2 = impl.changedInstance(mainActivity)
                            var remembered3 = impl.rememberedValue()
                            if (changedInstance2 || remembered3 === empty) {
                                val functionReference2 = ActivitySetterReference(
                                    1, mainActivity, MainActivity::class.java, "setLanguage",
                                    "setLanguage(Ljava/lang/String;)V", 0, 0, 9
                                )
                                impl.updateRememberedValue(functionReference2)
                                remembered3 = functionReference2
                            }
                            val onSetLanguage = remembered3 as Function1<String, Unit>
                            val changedInstance3 = impl.changedInstance(mainActivity)
                            var remembered4 = impl.rememberedValue()
                            if (changedInstance3 || remembered4 === empty) {
                                remembered4 = MainActivityActions(mainActivity, 5)
                                impl.updateRememberedValue(remembered4)
                            }
                            val function4 = remembered4 as Function0<Unit>
                            // padding is SettingsScreen's second parameter, so its change bits
                            // shift three places left into that position.
                            SettingsScreensKt.SettingsScreen(
                                state,
                                padding,
                                onSetEnabled,
                                function1,
                                function2,
                                language,
                                onSetLanguage,
                                function4,
                                impl,
                                changed shl 3 and 0x70
                            )
                            impl.end(false)
                        }

                        2 -> {
                            impl.startReplaceGroup(-204152103)
                            val state = mainActivity.state
                            // The advanced screen gets four callbacks, all rebuilt when the
                            // activity instance changes. Two of them are function references
                            // binding shareDiagnostics and copyAdbCommand on that activity.
                            val changedInstance = impl.changedInstance(mainActivity)
                            var remembered = impl.rememberedValue()
                            if (changedInstance || remembered === empty) {
                                remembered = MainActivityActions(mainActivity, 6)
                                impl.updateRememberedValue(remembered)
                            }
                            val function = remembered as Function0<Unit>
                            val changedInstance1 = impl.changedInstance(mainActivity)
                            var remembered1 = impl.rememberedValue()
                            if (changedInstance1 || remembered1 === empty) {
                                remembered1 = MainActivityActions(mainActivity, 7)
                                impl.updateRememberedValue(remembered1)
                            }
                            val function1 = remembered1 as Function0<Unit>
                            val changedInstance2 = impl.changedInstance(mainActivity)
                            var remembered2 = impl.rememberedValue()
                            if (changedInstance2 || remembered2 === empty) {
                                val functionReference3 = MainActivityRootAction(
                                    0, mainActivity, MainActivity::class.java, "shareDiagnostics",
                                    "shareDiagnostics()V", 0, 0, 8
                                )
                                impl.updateRememberedValue(functionReference3)
                                remembered2 = functionReference3
                            }
                            val onShareDiagnostics = remembered2 as Function0<Unit>
                            val changedInstance3 = impl.changedInstance(mainActivity)
                            var remembered3 = impl.rememberedValue()
                            if (changedInstance3 || remembered3 === empty) {
                                val functionReference4 = MainActivityRootAction(
                                    0, mainActivity, MainActivity::class.java, "copyAdbCommand",
                                    "copyAdbCommand()V", 0, 0, 9
                                )
                                impl.updateRememberedValue(functionReference4)
                                remembered3 = functionReference4
                            }
                            SettingsScreensKt.AdvancedScreen(
                                state,
                                padding,
                                function,
                                function1,
                                onShareDiagnostics,
                                remembered3 as Function0<Unit>,
                                impl,
                                changed shl 3 and 0x70
                            )
                            impl.end(false)
                        }

                        3 -> {
                            // Two nested replace groups are opened here and closed by the two end
                            // calls after AccountScreen, keeping the group structure balanced.
                            impl.startReplaceGroup(-204173114)
                            impl.startReplaceGroup(-204172339)
                            val state = mainActivity.state
                            // The exit callback captures both the activity and screenState, so a
                            // change to either one rebuilds it.
                            val accountChanged = impl.changedInstance(mainActivity) or impl.changed(screenState)
                            var remembered = impl.rememberedValue()
                            if (accountChanged || remembered === empty) {
                                remembered = AccountPageExit(mainActivity, screenState, 0)
                                impl.updateRememberedValue(remembered)
                            }
                            GuideKt.AccountScreen(
                                state,
                                padding,
                                remembered as Function0<Unit>,
                                impl,
                                changed shl 3 and 0x70
                            )
                            impl.end(false)
                            impl.end(false)
                        }

                        4 -> {
                            impl.startReplaceGroup(-204180377)
                            // guideBrand and the current guideStep value are read fresh on each
                            // composition. The cast to Number throws if guideStep holds any other
                            // type.
                            val brand = MainActivity.guideBrand()
                            val step = (guideStep.value as Number).toInt()
                            val screenChanged = impl.changed(screenState)
                            var remembered = impl.rememberedValue()
                            if (screenChanged || remembered === empty) {
                                remembered = OpenScreen(screenState, 10)
                                impl.updateRememberedValue(remembered)
                            }
                            // padding is GuideScreen's first parameter, so its change bits are
                            // masked in place without a shift.
                            GuideKt.GuideScreen(
                                padding,
                                brand,
                                step,
                                remembered as Function0<Unit>,
                                impl,
                                changed and 0xe
                            )
                            impl.end(false)
                        }

                        else -> {
                            // An unknown ordinal still opens and closes a group before throwing,
                            // so the group nesting stays balanced when the exception leaves
                            // composition.
                            impl.startReplaceGroup(-204190405)
                            impl.end(false)
                            throw NoWhenBranchMatchedException()
                        }
                    }
                } else {
                    impl.skipToGroupEnd()
                }
                Unit
            }

            1 -> {
                // Body of a chat's dropdown menu, with three items: pin, block and a last fixed
                // item.
                val chat = captured0 as Route.Chat
                val onChat = captured1 as Function0<*>
                val mutableState = captured2 as MutableState<*>
                val mutableState2 = captured3 as MutableState<*>
                val impl = composer as ComposerImpl
                val intValue = changedFlags as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The filter set is rebuilt from the store on each composition. The pinned
                    // check uses the chat key, while the blocked check below uses the chat
                    // address.
                    val filters = PhoneKey.filtersFrom(Client.store.filters)
                    val pinned = filters.isPinned(chat.key)
                    val connected = Client.connected
                    // The label is a remembered composable lambda built from the pinned flag. The
                    // click callback below is rebuilt only when the chat or that flag changes.
                    val pinText = Expect_jvmKt.rememberComposableLambda(
                        1495650827,
                        GuideCheckedContent(pinned, 1),
                        impl
                    )
                    val pinChanged = impl.changed(chat) or impl.changed(pinned)
                    var remembered = impl.rememberedValue()
                    if (pinChanged || remembered === empty) {
                        remembered = PinToggleAction(chat, pinned, mutableState, 1)
                        impl.updateRememberedValue(remembered)
                    }
                    // The pin and block items are enabled only while the client is connected; each
                    // of them reads Client.connected on its own.
                    AndroidMenu_androidKt.DropdownMenuItem(
                        pinText, remembered as Function0<Unit>, null, null, connected, null, null, impl, 6, 476
                    )
                    val blocked = filters.isBlocked(chat.address)
                    val connected1 = Client.connected
                    val blockText = Expect_jvmKt.rememberComposableLambda(
                        -1476084300,
                        GuideCheckedContent(blocked, 2),
                        impl
                    )
                    // The block toggle also captures the filter object and onChat, so a new
                    // filters instance or a new callback rebuilds it as well.
                    val blockChanged = impl.changed(chat) or impl.changed(blocked) or
                        impl.changedInstance(filters) or impl.changed(onChat)
                    var remembered1 = impl.rememberedValue()
                    if (blockChanged || remembered1 === empty) {
                        val lambda = ToggleBlockAction(chat, blocked, filters, onChat as () -> Unit, mutableState as MutableState<Boolean>)
                        impl.updateRememberedValue(lambda)
                        remembered1 = lambda
                    }
                    AndroidMenu_androidKt.DropdownMenuItem(
                        blockText, remembered1 as Function0<Unit>, null, null, connected1, null, null, impl, 6, 476
                    )
                    val lastItemText = PhoneKey.chatMenuLastItemText
                    // This callback is tested only against the empty sentinel. It is built once,
                    // on first composition, and keeps the two state objects captured then for as
                    // long as its slot exists.
                    var remembered2 = impl.rememberedValue()
                    if (remembered2 === empty) {
                        remembered2 = StatePairAction(mutableState as MutableState<Any?>, mutableState2 as MutableState<Any?>, 2)
                        impl.updateRememberedValue(remembered2)
                    }
                    // The last item gets false where the other two pass the connection state.
                    AndroidMenu_androidKt.DropdownMenuItem(
                        lastItemText, remembered2 as Function0<Unit>, null, null, false, null, null, impl, 54, 508
                    )
                } else {
                    impl.skipToGroupEnd()
                }
                Unit
            }

            2 -> {
                // Body of a three-item menu. Every captured value is a function, the first of them
                // shared as the dismiss step for all three items.
                val dismiss = captured0 as Function0<*>
                val firstAction = captured1 as Function0<*>
                val secondAction = captured2 as Function0<*>
                val thirdAction = captured3 as Function0<*>
                val impl = composer as ComposerImpl
                val intValue = changedFlags as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val firstText = PhoneKey.otherMenuFirstItemText
                    // Each item's click pairs dismiss with that item's own action, and the third
                    // MenuItemClick argument differs per item, from 0 to 2. Each callback is
                    // rebuilt only when dismiss or its own action changes.
                    val firstChanged = impl.changed(dismiss) or impl.changed(firstAction)
                    var remembered = impl.rememberedValue()
                    if (firstChanged || remembered === empty) {
                        remembered = MenuItemClick(dismiss, firstAction, 0)
                        impl.updateRememberedValue(remembered)
                    }
                    val firstIcon = PhoneKey.otherMenuFirstItemIcon
                    AndroidMenu_androidKt.DropdownMenuItem(
                        firstText, remembered as Function0<Unit>, null, firstIcon, false, null, null, impl, 3078, 500
                    )
                    val secondText = PhoneKey.otherMenuSecondItemText
                    val secondChanged = impl.changed(dismiss) or impl.changed(secondAction)
                    var remembered1 = impl.rememberedValue()
                    if (secondChanged || remembered1 === empty) {
                        remembered1 = MenuItemClick(dismiss, secondAction, 1)
                        impl.updateRememberedValue(remembered1)
                    }
                    AndroidMenu_androidKt.DropdownMenuItem(
                        secondText, remembered1 as Function0<Unit>, null, PhoneKey.otherMenuSecondItemIcon,
                        false, null, null, impl, 3078, 500
                    )
                    val thirdText = PhoneKey.otherMenuThirdItemText
                    val thirdChanged = impl.changed(dismiss) or impl.changed(thirdAction)
                    var remembered2 = impl.rememberedValue()
                    if (thirdChanged || remembered2 === empty) {
                        remembered2 = MenuItemClick(dismiss, thirdAction, 2)
                        impl.updateRememberedValue(remembered2)
                    }
                    AndroidMenu_androidKt.DropdownMenuItem(
                        thirdText, remembered2 as Function0<Unit>, null, PhoneKey.otherMenuThirdItemIcon,
                        false, null, null, impl, 3078, 500
                    )
                } else {
                    impl.skipToGroupEnd()
                }
                Unit
            }

            3 -> {
                // Body of an iOS settings section: a spacer, a card whose content is built from
                // all four captures, and an optional footer.
                val colors = captured0 as IosColors
                val context = captured1 as Context
                val manualState = captured2 as MutableState<*>
                val detailsState = captured3 as MutableState<*>
                val impl = composer as ComposerImpl
                val intValue = changedFlags as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    OffsetKt.Spacer(impl, SizeKt.size_3ABfNKs(companion, 20f))
                    ClientStyleKt.GroupCard(
                        null,
                        Expect_jvmKt.rememberComposableLambda(
                            -1833539680,
                            SettingsPageGroup(colors, context, manualState, detailsState, 4),
                            impl
                        ),
                        impl,
                        48
                    )
                    // manualState must hold a Boolean. When it is true a footer follows the card;
                    // the empty group in the false branch keeps the group keys distinct between
                    // the two cases.
                    if (manualState.value as Boolean) {
                        impl.startReplaceGroup(-165938474)
                        ClientStyleKt.SectionFooter(DpKt.stringResource(R.string.ios_manual_footer, impl), impl, 0)
                    } else {
                        impl.startReplaceGroup(-863000283)
                    }
                    impl.end(false)
                } else {
                    impl.skipToGroupEnd()
                }
                Unit
            }

            4 -> {
                // Body of the referral card. triple may be null, but when present each of its
                // components must be a Number.
                val triple = captured0 as Triple<*, *, *>?
                val code = captured1 as String
                val context = captured2 as Context
                val shareText = captured3 as String
                val impl = composer as ComposerImpl
                val intValue = changedFlags as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The referral column is aligned to the start edge, unlike the centred pairing
                    // column, and is built with the same create-or-reuse node sequence.
                    val modifier = OffsetKt.padding_3ABfNKs(SizeKt.FillWholeMaxWidth, 20f)
                    val policy1 = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, impl, 0)
                    val hashCode = impl.compositeKeyHashCode.hashCode()
                    val map = impl.currentCompositionLocalScope()
                    val modifier1 = AbsoluteAlignment.materializeModifier(impl, modifier)
                    val constructor = ComposeUiNode.Constructor
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(impl, policy1, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(impl, map, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (impl.inserting || impl.rememberedValue() != hashCode) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode, impl, hashCode, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(impl, modifier1, setModifier)
                    val title = DpKt.stringResource(R.string.referral_title, impl)
                    val local = TypographyKt.LocalTypography
                    TextKt.Text__4IGK_g(title, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                        (impl.consume(local) as Typography).titleMedium, impl, 0, 0, 65534)
                    // The detail text formats the triple's third component, or 7 when there is no
                    // triple.
                    val detail = DpKt.stringResource(
                        R.string.referral_detail,
                        arrayOf<Any>(if (triple != null) (triple.third as Number).toInt() else 7),
                        impl
                    )
                    val bodySmall = (impl.consume(local) as Typography).bodySmall
                    val local1 = ColorSchemeKt.LocalColorScheme
                    val scheme = impl.consume(local1) as ColorScheme
                    TextKt.Text__4IGK_g(detail, null, scheme.onSurfaceVariant, 0L, null, null, 0L, null, null, 0L, 0,
                        false, 0, 0, bodySmall, impl, 0, 0, 65530)
                    OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, 12f))
                    val vertical = Alignment.CenterVertically
                    // A row with vertically centred children holds the code text and the two
                    // buttons.
                    val policy2 = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, impl, 48)
                    val hashCode1 = impl.compositeKeyHashCode.hashCode()
                    val map1 = impl.currentCompositionLocalScope()
                    val modifier2 = AbsoluteAlignment.materializeModifier(impl, companion)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy2, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map1, setLocals)
                    if (impl.inserting || impl.rememberedValue() != hashCode1) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(hashCode1, impl, hashCode1, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier2, setModifier)
                    val style = TextStyle.`copy_p1EtxEg$default`((impl.consume(local) as Typography).headlineSmall,
                        0L, 0L, null, null, 0L, 1, 0L, null, 16711679)
                    val weight = FontWeight.Bold
                    if (!(1.0f > 0.0)) {
                        throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // The code text has weight 1 with fill, so it takes whatever row width is left
                    // after the two buttons are measured.
                    TextKt.Text__4IGK_g(code, LayoutWeightElement(1.0f, true), 0L, 0L, weight, null, 0L, null,
                        null, 0L, 0, false, 0, 0, style, impl, 196608, 0, 65500)
                    // Each button callback is keyed on the context and on the string it captures:
                    // the code for the first, shareText for the second.
                    val codeChanged = impl.changedInstance(context) or impl.changed(code)
                    var remembered = impl.rememberedValue()
                    if (codeChanged || remembered === empty) {
                        remembered = ReferralCodeAction(context, code, 0)
                        impl.updateRememberedValue(remembered)
                    }
                    // The button labels come from fixed composable lambdas in GuideKt, so only the
                    // click callbacks vary between compositions.
                    CardKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null,
                        GuideKt.referralTextButtonContent, impl, 805306368, 510)
                    val shareChanged = impl.changedInstance(context) or impl.changed(shareText)
                    var remembered1 = impl.rememberedValue()
                    if (shareChanged || remembered1 === empty) {
                        remembered1 = ReferralCodeAction(context, shareText, 1)
                        impl.updateRememberedValue(remembered1)
                    }
                    CardKt.FilledTonalButton(remembered1 as Function0<Unit>, null, false, null, null, null, null,
                        GuideKt.referralTonalButtonContent, impl, 805306368, 510)
                    // Closes the row; the counts line that follows belongs to the column again.
                    impl.end(true)
                    // The counts line appears only when there is a triple and formats its first
                    // and second components. For example, a triple of 3, 1, 7 shows the counts 3
                    // and 1, and the detail line above it uses 7.
                    if (triple == null) {
                        impl.startReplaceGroup(154636498)
                    } else {
                        impl.startReplaceGroup(154636499)
                        val counts = arrayOfNulls<Any>(2)
                        val first = (triple.first as Number).toInt()
                        val second = (triple.second as Number).toInt()
                        counts[0] = first
                        counts[1] = second
                        val countsText = DpKt.stringResource(R.string.referral_counts, counts as Array<Any>, impl)
                        val bodySmall1 = (impl.consume(local) as Typography).bodySmall
                        TextKt.Text__4IGK_g(countsText, null, (impl.consume(local1) as ColorScheme).onSurfaceVariant,
                            0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, bodySmall1, impl, 0, 0, 65530)
                    }
                    impl.end(false)
                    // Closes the referral column node.
                    impl.end(true)
                } else {
                    impl.skipToGroupEnd()
                }
                Unit
            }

            // classId 5 runs the pairing card body in invokeHomeScreen with the same three
            // arguments.
            5 -> invokeHomeScreen(receiver, composer, changedFlags)

            else -> {
                // Fallback for any classId outside 0 to 5: a settings group whose content is built
                // from a label, an action and two state objects.
                val label = captured0 as String
                val onAction = captured1 as Function0<*>
                val firstState = captured2 as MutableState<*>
                val secondState = captured3 as MutableState<*>
                val impl = composer as ComposerImpl
                val intValue = changedFlags as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The content lambda is remembered under a fixed key, and the group call
                    // receives the composer with its own flags.
                    SettingsScreensKt.Group(
                        Expect_jvmKt.rememberComposableLambda(
                            -1968031066,
                            SettingsPageGroup(label, onAction, firstState, secondState),
                            impl
                        ),
                        impl,
                        6
                    )
                } else {
                    impl.skipToGroupEnd()
                }
                Unit
            }
        }
    }
}

/*
 * The second phone's call screen, opened by the incoming-call notification (its answer action
 * answers), by ClientConnectionService for an outgoing call and by the second-call answer. It
 * shows the caller, the call's state and time, and the buttons that answer, decline, mute, switch
 * the audio route, show the keypad and hang up; the Telecom connection in Client does the work. It
 * redraws on every Client change and closes when the call is gone.
 *
 * The members that take a composer and flags are the compiled call forms that the restart lambdas
 * (CallActivityRecompose, GlassButtonRecompose, RoundButtonRecompose) and other callers use; each
 * runs the composable below it.
 */
package app.zenvavan.android.client

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.telecom.CallAudioState
import android.telecom.Connection

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.R
import app.zenvavan.android.data.switchAudioRoute

import kotlinx.coroutines.delay

import kotlin.jvm.functions.Function0 as JvmFunction0
import kotlin.jvm.functions.Function2 as JvmFunction2

class ClientCallActivity : ComponentActivity() {
    /** Bumped on every Client change and by the buttons, so the screen draws the call as it is now. */
    var version by mutableIntStateOf(0)

    private val listener: () -> Unit = {
        version++
        if (Client.connection == null) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Client.init(this)
        answerIfAsked(intent)
        Client.listeners += listener
        setContent { CallScreenContent(this, 0).invoke(currentComposer, 0) }
        // Opened late, after the call already ended: nothing to show.
        if (Client.connection == null) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        answerIfAsked(intent)
    }

    override fun onDestroy() {
        Client.listeners -= listener
        super.onDestroy()
    }

    /** The answer action of the incoming-call notification opens this screen with ANSWER. */
    private fun answerIfAsked(intent: Intent?) {
        if (intent?.action == "app.zenvavan.android.client.ANSWER") Client.answer()
    }

    fun CallScreen(version: Int, composer: Composer, changed: Int) =
        group(composer, 0x6c01, CallActivityRecompose(this, 0, version)) { CallScreenUi(version) }

    fun RingButtons(changed: Int, composer: Composer) =
        group(composer, 0x6c02, CallActivityRecompose(this, 1, changed)) { RingButtonsUi() }

    /** Bits 8 and 16 of [defaults] stand for size and enabled left at their defaults. */
    fun GlassButton(icon: ImageVector, label: String, highlighted: Boolean, size: Dp, enabled: Boolean,
                    onClick: JvmFunction0<Unit>, composer: Composer, changed: Int, defaults: Int) =
        group(composer, 0x6c03, GlassButtonRecompose(this, icon, label, highlighted, size, enabled, onClick, changed, defaults)) {
            GlassButtonUi(icon, label, highlighted, if (defaults and 8 != 0) 72.dp else size, defaults and 16 != 0 || enabled, onClick)
        }

    fun SmallRound(icon: ImageVector, label: String, color: Color, onClick: JvmFunction0<Unit>, composer: Composer, changed: Int) =
        group(composer, 0x6c04, RoundButtonRecompose(this, icon, label, color, onClick, changed, 0)) {
            RoundUi(icon, label, color, 56.dp, onClick)
        }

    fun BigButton(icon: ImageVector, label: String, color: Color, onClick: JvmFunction0<Unit>, composer: Composer, changed: Int) =
        group(composer, 0x6c05, RoundButtonRecompose(this, icon, label, color, onClick, changed, 1)) {
            RoundUi(icon, label, color, 72.dp, onClick)
        }

    fun EndButton(onClick: () -> Unit, composer: Composer, changed: Int) = compose(composer) {
        BigButton(Icons.Filled.CallEnd, stringResource(R.string.client_call_end), Red, jvm { onClick() }, currentComposer, 0)
    }

    /** [onKey] takes each key as a Char; [onHide] closes the keypad. */
    @Suppress("UNCHECKED_CAST")
    fun Keypad(onKey: Function1<*, *>, onHide: Function0<*>, composer: Composer, changed: Int) = compose(composer) {
        KeypadUi(onKey as (Char) -> Any?, { onHide() })
    }

    fun CallButtons(version: Int, connection: ClientConnection, onKeypad: Function0<*>, composer: Composer, changed: Int) =
        compose(composer) { CallButtonsUi(version, connection) { onKeypad() } }

    @Composable
    private fun CallScreenUi(version: Int) {
        val conn = Client.connection
        var keypad by remember { mutableStateOf(false) }
        val typed = remember { mutableStateOf("") }
        // The call time moves on once a second.
        var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        LaunchedEffect(Unit) {
            while (true) {
                delay(1000)
                now = SystemClock.elapsedRealtime()
            }
        }
        Column(
            Modifier.fillMaxSize().background(Background).padding(horizontal = 24.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val caller = Client.callName.ifEmpty { Client.callNumber }.ifEmpty { stringResource(R.string.client_call_unknown) }
            Text(if (keypad && typed.value.isNotEmpty()) typed.value else caller, color = Color.White, fontSize = 32.sp, maxLines = 1)
            if (Client.callName.isNotEmpty() && Client.callNumber.isNotEmpty()) {
                Text(Client.callNumber, color = Secondary, fontSize = 17.sp)
            }
            Text(stateText(conn, now), color = Secondary, fontSize = 17.sp)
            Client.second?.let { second ->
                val name = second.name.ifEmpty { second.number }.ifEmpty { stringResource(R.string.client_call_unknown) }
                Text(stringResource(R.string.client_call_second) + ": " + name, color = Secondary, fontSize = 15.sp)
            }
            Client.waiting?.let { Text(it, color = Secondary, fontSize = 15.sp) }
            Spacer(Modifier.weight(1f))
            when {
                conn == null -> Text(stringResource(R.string.call_ended), color = Secondary, fontSize = 17.sp)
                conn.state == Connection.STATE_RINGING -> RingButtons(0, currentComposer)
                keypad -> Keypad({ key: Char ->
                    // Each key is shown here and sent to the bridge phone as a tone.
                    typed.value += key
                    Client.link?.send("dtmf", "digits" to key.toString())
                }, { keypad = false }, currentComposer, 0)
                else -> CallButtons(version, conn, { keypad = true }, currentComposer, 0)
            }
            if (conn != null && conn.state != Connection.STATE_RINGING) {
                Spacer(Modifier.height(32.dp))
                EndButton(Client::hangup, currentComposer, 0)
            }
        }
    }

    @Composable
    private fun stateText(conn: ClientConnection?, now: Long): String = when {
        conn == null -> stringResource(R.string.call_ended)
        Client.reconnecting -> stringResource(R.string.ios_connecting)
        conn.state == Connection.STATE_RINGING ->
            stringResource(R.string.client_call_incoming_via, Client.prefs.peer ?: stringResource(R.string.client_peer_default))
        conn.state == Connection.STATE_DIALING -> stringResource(R.string.call_dialing)
        conn.state == Connection.STATE_HOLDING -> stringResource(R.string.client_call_held)
        Client.activeSince > 0 -> elapsed((now - Client.activeSince) / 1000)
        else -> stringResource(R.string.call_active)
    }

    @Composable
    private fun RingButtonsUi() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            BigButton(Icons.Filled.CallEnd, stringResource(R.string.client_call_decline), Red, jvm(Client::reject), currentComposer, 0)
            BigButton(Icons.Filled.Call, stringResource(R.string.client_call_answer), Green, jvm(Client::answer), currentComposer, 0)
        }
    }

    /** Takes [version] so that it draws again when mute or the audio route change. */
    @Composable
    private fun CallButtonsUi(version: Int, conn: ClientConnection, onKeypad: () -> Unit) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            GlassButton(Icons.Filled.MicOff, stringResource(R.string.client_call_mute), ClientAudio.muted, 72.dp, true,
                CallControlAction(this@ClientCallActivity, 1), currentComposer, 0, 0)
            GlassButton(Icons.AutoMirrored.Filled.VolumeUp, stringResource(R.string.client_call_speaker),
                conn.callAudioState?.route == CallAudioState.ROUTE_SPEAKER, 72.dp, true,
                jvm { conn.switchAudioRoute(); this@ClientCallActivity.version++ }, currentComposer, 0, 0)
            GlassButton(Icons.Filled.Dialpad, stringResource(R.string.ios_keypad), false, 72.dp, true, jvm { onKeypad() }, currentComposer, 0, 0)
        }
    }

    @Composable
    private fun KeypadUi(onKey: (Char) -> Any?, onHide: () -> Unit) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            "123456789*0#".chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    row.forEach { key ->
                        Box(
                            Modifier.size(72.dp).clip(CircleShape).background(Glass).clickable { onKey(key) },
                            contentAlignment = Alignment.Center,
                        ) { Text(key.toString(), color = Color.White, fontSize = 30.sp) }
                    }
                }
            }
            SmallRound(Icons.Filled.KeyboardHide, stringResource(R.string.client_call_hide_keypad), Glass, jvm { onHide() }, currentComposer, 0)
        }
    }

    @Composable
    private fun GlassButtonUi(icon: ImageVector, label: String, highlighted: Boolean, size: Dp, enabled: Boolean, onClick: JvmFunction0<Unit>) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.alpha(if (enabled) 1f else 0.4f)) {
            Box(
                Modifier.size(size).clip(CircleShape).background(if (highlighted) Color.White else Glass)
                    .clickable(enabled = enabled) { onClick.invoke() },
                contentAlignment = Alignment.Center,
            ) { Icon(icon, label, Modifier.size(size / 2), tint = if (highlighted) Background else Color.White) }
            Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }

    @Composable
    private fun RoundUi(icon: ImageVector, label: String, color: Color, size: Dp, onClick: JvmFunction0<Unit>) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(size).clip(CircleShape).background(color).clickable { onClick.invoke() },
                contentAlignment = Alignment.Center,
            ) { Icon(icon, label, Modifier.size(size / 2), tint = Color.White) }
            Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }

    /** A Kotlin lambda as the JVM function type the restart lambdas hold; at run time the two are one interface. */
    @Suppress("UNCHECKED_CAST")
    private fun jvm(action: () -> Unit) = action as JvmFunction0<Unit>

    /** Runs [content] in [composer], as the compiled call forms take it. */
    private fun compose(composer: Composer, content: @Composable () -> Unit) {
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 1)
    }

    /** The same in a restart group of its own, which [restart] draws again when only it changed. */
    private fun group(composer: Composer, key: Int, restart: JvmFunction2<Composer, Int, Unit>, content: @Composable () -> Unit) {
        val group = composer.startRestartGroup(key)
        compose(group, content)
        group.endRestartGroup()?.updateScope { c, changed -> restart.invoke(c, changed) }
    }

    companion object {
        /** Read by StatePairAction so that this class is loaded before its screen is needed. */
        @JvmField
        val classInit = Unit

        private val Background = Color(0xFF1C1C1E)
        private val Secondary = Color(0xFF98989F)
        private val Glass = Color(0x33FFFFFF)
        private val Red = Color(0xFFFF3B30)
        private val Green = Color(0xFF34C759)

        /** 75 s gives "1:15", an hour and more "1:02:05". */
        fun elapsed(seconds: Long): String =
            if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
            else "%d:%02d".format(seconds / 60, seconds % 60)
    }
}

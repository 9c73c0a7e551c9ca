/*
 * Bundles several click and background actions into one callable whose four captured values are
 * read by position and cast according to classId. Each secondary constructor fixes a classId and
 * reorders its arguments into first to fourth, so the matching branch of invoke finds them where
 * it expects. Branch 0 tries to pair with a computer over TCP, falls back to polling a link offer
 * held by BridgeService, then hands the outcome to ComputerPairingResult on
 * the main looper. The other branches run a caller's callback and then dial, navigate, launch a
 * coroutine or apply a selection.
 */
package app.zenvavan.android.ui

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.AndroidPaint

import app.zenvavan.android.BridgeService
import app.zenvavan.android.ClientServer
import app.zenvavan.android.R
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientNavKtClientApp21
import app.zenvavan.android.client.Contact
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.client.Route
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure

import java.net.InetSocketAddress
import java.net.Socket

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// Shared action holder; classId selects which of the captured actions runs.
class ConnectComputerKtExternalSyntheticLambda0(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val classId: Int,
) : () -> Unit {
    /**
     * The number string goes second and the context third, the slots branch 2 reads them from.
     */
    constructor(function: () -> Unit, context: Context, s: String, function1: (Nothing) -> Unit) : this(
        function,
        s,
        context,
        function1,
        2
    )
    constructor(function: () -> Unit, s: String, sim: Client.Sim, context: Context) : this(
        function,
        s,
        context,
        sim,
        3
    )
    /**
     * The string is stored second and the route callback third, which is the order branch 4 reads
     * them in.
     */
    constructor(function: () -> Unit, function1: (Route) -> Unit, contact: Contact?, s: String) : this(
        function,
        s,
        function1,
        contact,
        4
    )
    /**
     * The first state ends up fourth and the second state second, so branch 5 hides the first and
     * sets the second to true.
     */
    constructor(coroutineScope: CoroutineScope, mutableState: MutableState<Boolean>, mutableState1: MutableState<Boolean>, context: Context) : this(
        coroutineScope,
        mutableState1,
        context,
        mutableState,
        5
    )
    /**
     * Current goes first and selected second, the reverse of the parameter order, matching what
     * the else branch reads.
     */
    constructor(selected: String, current: String, onSelect: (String) -> Unit, showing: MutableState<Boolean>) : this(
        current,
        selected,
        onSelect,
        showing,
        6
    )

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                // Tries each host until one confirms the pairing, then waits for the offer to be taken.
                val paint = first as AndroidPaint
                val name = second as String
                val context = third as Context
                val active = fourth as MutableState<Boolean>
                // The same pin bytes go into the link offer and serve as the handshake secret
                // below.
                val pin = paint.internalPaint as ByteArray
                val service = BridgeService.instance
                val offer: ClientServer.LinkOffer?
                if (service == null) {
                    offer = null
                } else {
                    // The offer stays valid for 120 s from now, longer than the 25 s this method
                    // waits on it.
                    offer = ClientServer.LinkOffer(pin, name, System.currentTimeMillis() + 120_000L)
                    service.client.linkOffer = offer
                    BridgeService.log("Connecting a computer")
                }
                val pairedRef = Ref.BooleanRef()
                val modelName = Build.MODEL
                var paired = false
                // Hosts are tried in list order, and the first one that answers paired ends the
                // loop; an empty list leaves paired false and goes straight to waiting on the
                // offer.
                for (host in paint.internalShader as List<String>) {
                    val socket = Socket()
                    val isPaired = try {
                        // Each host gets 2.5 s to accept the connection, and then each blocking
                        // read may wait up to 5 s.
                        socket.connect(InetSocketAddress(host, paint._blendMode), 2500)
                        socket.tcpNoDelay = true
                        socket.soTimeout = 5000
                        val reader = FrameReader(socket.getInputStream())
                        val writer = FrameWriter(socket.getOutputStream())
                        Secure.clientHandshake(
                            reader,
                            writer,
                            paint.internalPaint as ByteArray,
                            "link",
                            JSONObject().put("name", modelName)
                        )
                        writer.send("pair", "link" to name, "name" to modelName)
                        // Only one frame is read; anything other than a JSON frame whose t field
                        // equals paired counts as failure.
                        val json = reader.read() as? Frame.Json
                        val jSONObject: JSONObject? = json?.message
                        jSONObject?.optString("t") == "paired"
                    } catch (e: Exception) {
                        false
                    } finally {
                        // The socket is closed whether pairing succeeded or not, and an error from
                        // close is swallowed.
                        runCatching { socket.close() }
                    }
                    if (isPaired) {
                        paired = true
                        break
                    }
                }
                pairedRef.element = paired
                // If no host confirmed, the computer may still take the offer itself, so
                // offer.taken is polled every 250 ms for up to 25 s, about 100 checks.
                val deadline = System.currentTimeMillis() + 25_000L
                while (!pairedRef.element && offer != null && System.currentTimeMillis() < deadline) {
                    Thread.sleep(250L)
                    pairedRef.element = offer.taken
                }
                // The socket work and sleeps block the calling thread, so the result goes to the
                // main looper, where the state change and toast happen.
                Handler(Looper.getMainLooper()).post(
                    ComputerPairingResult(
                        pairedRef,
                        context,
                        paint,
                        active
                    )
                )
            }

            1 -> {
                val number = first as Number
                val transitionAnimationState = second as InfiniteTransition.TransitionAnimationState<Number, AnimationVector>
                val number2 = third as Number
                val spec = fourth as InfiniteRepeatableSpec<Number>
                // The animation is rebuilt only when the start or end value differs from the
                // current one, so repeated calls with the same pair leave a running animation
                // untouched.
                if (!number.equals(transitionAnimationState.initialValue) || !number2.equals(transitionAnimationState.targetValue)) {
                    transitionAnimationState.initialValue = number
                    transitionAnimationState.targetValue = number2
                    transitionAnimationState.animation = TargetBasedAnimation(
                        spec,
                        transitionAnimationState.typeConverter,
                        number,
                        number2,
                        null
                    )
                    // Marking the parent transition and setting startOnTheNextFrame makes the new
                    // animation begin on the next frame instead of continuing the old one.
                    transitionAnimationState.`this$0`.refreshChildNeeded = true
                    transitionAnimationState.isFinished = false
                    transitionAnimationState.startOnTheNextFrame = true
                }
            }

            2 -> {
                val onClick = first as () -> Unit
                val context = third as Context
                val number = second as String
                val action = fourth as (Any?) -> Unit
                // The caller's callback runs before the call is placed.
                onClick.invoke()
                PhoneKey.placeCall(context, number, action)
            }

            3 -> {
                val onClick = first as () -> Unit
                val number = second as String
                val sim = fourth as Client.Sim
                val context = third as Context
                onClick.invoke()
                // dial receives the chosen SIM's slot, and a false return shows a short toast
                // instead.
                if (!Client.dial(number, sim.slot)) {
                    Toast.makeText(context, R.string.client_dial_failed, Toast.LENGTH_SHORT).show()
                }
            }

            4 -> {
                val onBack = first as () -> Unit
                val person = third as (Route) -> Unit
                val contact = fourth as Contact?
                val root = second as String
                onBack.invoke()
                // A null contact yields a person route with a null id, alongside the root string.
                person(Route.Person(contact?.id, root))
            }

            5 -> {
                val scope = first as CoroutineScope
                val lockVisible = fourth as MutableState<Boolean>
                val lockAfterDelay = second as MutableState<Boolean>
                val context = third as Context
                // The lock is hidden first and the delayed flag is set, and then the coroutine is
                // launched with the context and that flag.
                lockVisible.value = false
                lockAfterDelay.value = true
                scope.launch(block = ClientNavKtClientApp21(context, lockAfterDelay, null, 24))
            }

            else -> {
                val selected = second as String
                val current = first as String
                val onSelect = third as (String) -> Unit
                (fourth as MutableState<Boolean>).value = false
                if (selected != current) {
                    onSelect(selected)
                }
            }
        }
    }
}

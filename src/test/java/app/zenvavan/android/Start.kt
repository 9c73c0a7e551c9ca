package app.zenvavan.android

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.security.keystore.AndroidKeyStoreStandIn
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zenvavan.server.AccountServer
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The program's start (not a test: the README's start command runs it). MainActivity is created
 * under Robolectric as the launcher creates it, or for the `zenvavan://` link in
 * `-Dzenvavan.link`, with the account-server stand-in on this machine as its server, on a phone's
 * screen. A picture of the screen goes to `-Dzenvavan.screen` (target/screen.png) and its path is
 * printed, with an open dialog's title and message; the services the app starts run. `-Dzenvavan.role=bridge|client` chooses the
 * role as the chooser's buttons do, and `-Dzenvavan.steps` takes a user's steps before the picture,
 * in order, separated by `;`: `x,y` taps there, `type:TEXT` types into the focused field, `back`
 * presses back, `ok` and `cancel` answer the open dialog, `sms:NUMBER` types the code that the
 * account server sent to NUMBER.
 */
@Config(qualifiers = "w360dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        sharedStorage()
        // The OS holds the AndroidKeyStore provider that seals the second phone's pairing key.
        AndroidKeyStoreStandIn.install()
        val server = AccountServer().start()
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.url).putString("push_url", server.pushUrl).commit()
        val link = System.getProperty("zenvavan.link")?.takeIf { it.isNotBlank() }
        val intent = if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link))
        else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        System.getProperty("zenvavan.role")?.takeIf { it.isNotBlank() }?.let { activity.chooseRole(it) }
        val scene = activity.composeScene!!
        val started = System.nanoTime()
        fun settle() {
            repeat(5) {
                shadowOf(Looper.getMainLooper()).idle()
                // The services the app started run, as Android runs them (the bridge's BridgeService).
                generateSequence { shadowOf(app).nextStartedService }.forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1)
                }
                // Frames at the time gone by, so that animations (a field's label, a page's slide) run.
                scene.render(System.nanoTime() - started)
                Thread.sleep(100)
            }
        }
        settle()
        fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        fun type(text: String) {
            val field = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
                .first { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
            val typed = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() + text
            field.config[SemanticsActions.SetText].action!!(AnnotatedString(typed))
        }
        System.getProperty("zenvavan.steps")?.split(';')?.filter { it.isNotBlank() }?.forEach { step ->
            when {
                step == "back" -> activity.onBackPressedDispatcher.onBackPressed()
                step == "ok" -> dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                step == "cancel" -> dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                step.startsWith("type:") -> type(step.removePrefix("type:"))
                step.startsWith("sms:") -> type(server.codes.getValue(step.removePrefix("sms:")).first)
                else -> {
                    val (x, y) = step.split(',').map { it.trim().toFloat() }
                    scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
                    scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
                }
            }
            settle()
        }
        // What the last step started over the network has time to show.
        repeat(4) { settle() }
        val file = File(System.getProperty("zenvavan.screen") ?: "target/screen.png").absoluteFile
        file.parentFile.mkdirs()
        file.writeBytes(scene.render(System.nanoTime() - started).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        println("Screen of ${activity.javaClass.simpleName} (${scene.constraints}) written to $file")
        dialog()?.let { println("Dialog open: ${shadowOf(it).title} / ${shadowOf(it).message}") }
        server.stop()
    }

    companion object {
        /** The phone's shared storage: this machine's /storage/emulated/0, as its external storage and primary volume. */
        val STORAGE = File("/storage/emulated/0")

        fun sharedStorage() {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath())
            ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath())
            // The user's external dirs, which Environment.isExternalStorageManager() looks at (an absolute path is kept as it is).
            ShadowEnvironment.addExternalDir(STORAGE.path)
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolume("emulated;0", STORAGE, STORAGE,
                "Internal shared storage", true, false, true, false, false, 0, UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED))
        }
    }
}

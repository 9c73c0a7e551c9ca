/*
 * Accepts the engine's connection on the loopback address at port 47199, checks its greeting and
 * hands its traffic to the BridgeService. Connects, disconnects and each JSON message are wrapped
 * in runnables and passed to listener.bridge.execute instead of being handled on the calling
 * thread. Audio skips that path and goes straight to the client, but only while audioOn is set.
 */
package app.zenvavan.android

import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import org.json.JSONObject
import java.net.InetAddress
import java.security.MessageDigest

class EngineLink(val listener: BridgeService, val token: String) :
  FrameServer(NAME, PORT, InetAddress.getLoopbackAddress()) {

  /** Accepts only the engine: a hello must name the engine role, an engine_hello must carry the token. */
  override fun authenticate(json: JSONObject) = when (json.optString("t")) {
    "hello" -> if (json.optString("role") == "engine") null
    else "expected the engine"
    "engine_hello" -> if (MessageDigest.isEqual(json.optString("token").toByteArray(), token.toByteArray())) null
    else "bad engine token"
    else -> "expected engine_hello"
  }

  /** A hello goes through the secure handshake keyed with the token; anything else needs none. */
  override fun secure(json: JSONObject, reader: FrameReader, writer: FrameWriter, address: InetAddress) =
    if (json.optString("t") == "hello") Secure.serverHandshake(json, reader, writer, token.toByteArray()) else null

  /**
   * A connect passes true and the greeting JSON to EngineLinkSteps, and a disconnect passes false
   * and null.
   */
  override fun onConnected(slot: String, json: JSONObject, writer: FrameWriter) =
    listener.bridge.execute(EngineLinkSteps(listener, true, json))

  override fun onDisconnected(slot: String) = listener.bridge.execute(EngineLinkSteps(listener, false, null))

  override fun onJson(slot: String, json: JSONObject) = listener.bridge.execute(EngineEventRunnable(json, listener))

  /**
   * This runs on the caller's thread; frames are dropped while audioOn is false.
   */
  override fun onAudio(ss: ShortArray) {
    if (listener.audioOn) listener.client.sendAudio(ss)
  }

  /**
   * When a new engine connection takes the slot, the old one is sent "shutdown".
   */
  override fun onReplaced(old: FrameWriter) {
    old.send("shutdown")
  }

  companion object {
    const val NAME = "engine"

    const val PORT = 47199
  }
}

/*
 * Checked exception for ADB pairing failures; it is not an IOException and carries only a message.
 */
package app.zenvavan.android.adb;

/** ADB pairing error */
public final class AdbPairingException extends Exception {
    public AdbPairingException(String message) {
        super(message);
    }
}

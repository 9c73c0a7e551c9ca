/*
 * Checked IOException for a failed ADB connection, keeping both a message and the underlying
 * cause.
 */
package app.zenvavan.android.adb;

import java.io.IOException;

/** ADB connection error */
public final class AdbConnectException extends IOException {
    public AdbConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}

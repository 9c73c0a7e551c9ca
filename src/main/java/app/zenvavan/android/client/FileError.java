/*
 * IOException that adds a public code string alongside the message describing the file failure.
 */
package app.zenvavan.android.client;

import java.io.IOException;

public final class FileError extends IOException {
    public final String code;

    public FileError(String code, String message) {
        super(message);
        this.code = code;
    }
}

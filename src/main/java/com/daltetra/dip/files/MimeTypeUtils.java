/*
 * Maps a file extension to a MIME type by asking the JDK's file-name table about a made-up file
 * name, falling back to a generic binary type.
 */
package com.daltetra.dip.files;

import java.net.URLConnection;

public class MimeTypeUtils {
    public static class MimeType {
        public final String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    /** The MIME type of a file extension ("application/octet-stream" when unknown). */
    public static MimeType fromExtension(String extension) {
        // An extension such as png is looked up as the name f.png.
        String guessed = URLConnection.guessContentTypeFromName("f." + extension);
        return new MimeType(guessed != null ? guessed : "application/octet-stream");
    }
}

package com.daltetra.dip.util;

import javax.servlet.http.HttpServletRequest;

public class HTTPClientBaseUtils {
    /** The token of an "Authorization: Bearer TOKEN" header, or null. */
    public static String decodeBearerAuth(HttpServletRequest req) {
        String header = req.getHeader("Authorization");
        // The scheme is matched case-insensitively; 7 is the length of "Bearer " including its
        // space.
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = header.substring(7).trim();
        // A header that carries the scheme with only blanks after it gives null as well.
        return token.isEmpty() ? null : token;
    }
}

/*
 * Writes an object as a UTF-8 JSON response body. The charset is set before getWriter, which fixes
 * the writer's encoding.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class DIPInternalControllerBase {
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        resp.setContentType("application/json; charset=utf-8");
        resp.getWriter().write(JSON.json(data));
    }
}

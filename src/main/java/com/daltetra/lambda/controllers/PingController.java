/*
 * Answers a liveness check with an empty JSON object, without reading anything from the request.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class PingController extends LambdaAPIControllerBase {

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");

    /**
     * The mapping gives no method, so any HTTP method reaches this handler, and no auth check is
     * made.
     */
    @RequestMapping(value="/public/api/v1/ping" )
    public void ping(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	writeEmptyJSONObj(resp);
    }
}

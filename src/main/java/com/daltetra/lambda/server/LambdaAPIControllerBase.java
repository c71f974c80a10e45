/*
 * Base for API node controllers that writes JSON replies and turns any thrown exception into an
 * HTTP error. Handlers reply through writeJSON, which adds two version headers and answers 204 No
 * Content for null data, and reject bad input through require. The Throwable exception handler
 * logs each failure and lets sendError choose a status by checking the exception type in a fixed
 * order. ApplicativeException and APIErrorException get JSON bodies built here, while other types
 * go through the inherited sendErrorFromThrowableNoStack. Errors raised while sending the error
 * are only logged.
 */
package com.daltetra.lambda.server;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public class LambdaAPIControllerBase extends DKUControllerBase {
    
    protected void writeSimpleOK(HttpServletResponse resp) throws IOException {
        JsonObject obj = new JsonObject();
        obj.addProperty("ok", true);
        writeJSON(resp, obj);
    }

    /**
     * Read once when the class loads; every response from writeJSON carries it as DSS-Version.
     */
    static final String dssVersion = ApplicationConfigurator.getDSSVersion().product_version;
    
    private static final boolean PRETTY_RESULTS = false;

    public static void setHeader(HttpServletResponse resp) {
        resp.setHeader("DSS-Version", dssVersion);
        resp.setHeader("DSS-APINode-API-Version", "1");
    }
    
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        setHeader(resp);

        // Null data produces a 204 with headers only and no body.
        if (data == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            DIPInternalControllerBase.writeJSON(resp, data);
        }
    }

    /**
     * A failed test raises MalformedRequestException, which sendError turns into a 400 carrying
     * msg.
     */
    protected void require(boolean test, String msg) {
        if (!test)
            throw new MalformedRequestException(msg);
    }

    @ExceptionHandler({ Throwable.class })
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
        logger.error("API call '" + req.getRequestURI() + "' failed", e);
        try {
            sendError(e, resp);
        } catch (Exception sendEx) {
            logger.error("Additional exception while sending error", sendEx);
        }
        // Returns null because the error response has already been written directly to resp.
        return null;
    }

    private void sendError(Throwable e, HttpServletResponse resp) throws IOException {
        // Once committed, the status and headers can no longer be replaced, so no error body is
        // built.
        if (resp.isCommitted()) {
            logger.error("Response already committed, cannot send error", e);
            resp.sendError(-1);
            return;
        }
        
        // The reset comes before the error is written, so partial output from the failed handler
        // does not end up in the error response.
        resetResponseButKeepHeaders(resp);
        // Checks run in order and the first match sets the status, so a type matching several
        // checks gets the earliest status.
        if (e instanceof NotLoggedInException || e instanceof NotAuthenticatedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_UNAUTHORIZED, resp);
        } else if (e instanceof SecurityException || e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_FORBIDDEN, resp);
        } else if (e instanceof MalformedRequestException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        } else if (e instanceof MissingServletRequestParameterException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        } else if (e instanceof HttpRequestMethodNotSupportedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_METHOD_NOT_ALLOWED, resp);
        } else if (e instanceof IllegalArgumentException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        } else if (e instanceof NotFoundException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_NOT_FOUND, resp);
        } else if (e instanceof EndpointUnavailableException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp);
        } else if (e instanceof APIError.APIErrorException) {
            // APIErrorException already carries an APIError; it is serialized with Gson as the
            // body, with status 500.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("application/json");
            resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException)e).error));
        } else if (e instanceof ApplicativeException) {
            // Applicative errors become 400 with a JSON APIError of type "ApplicativeException"
            // whose title, code and payload come from the exception.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("application/json");
            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ((ApplicativeException) e).getTitle();
            ae.code = ((ApplicativeException) e).code;
            ae.payload = ((ApplicativeException) e).payload;
            resp.getWriter().write(JSON.json(ae));
        } else {
            // Any type not matched above becomes a 500.
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Delegates to the static writeJSON, so it adds the same headers and gives the same 204 on
     * null.
     */
    protected void writeJSON2(HttpServletResponse resp, Object obj) throws IOException {
        writeJSON(resp, obj);
    }

    static DKULogger logger = DKULogger.getLogger("dku.lambda.api");
}

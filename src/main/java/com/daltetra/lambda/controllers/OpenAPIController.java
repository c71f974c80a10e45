/*
 * Serves a service's OpenAPI document as JSON. The request is first authenticated against the
 * service's config, which requires its service manager to be found, and only then is the document
 * file looked up. A missing file yields a 404, and a found file is streamed back with a JSON
 * content type and the file's own name.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.LambdaOpenAPIService;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class OpenAPIController extends LambdaAPIControllerBase {

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.openapi.controller");
    
    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;
    
    @Autowired
    private LambdaOpenAPIService lambdaOpenAPIService;
    
	@RequestMapping(value="/public/api/v1/{serviceId}/swagger", method=RequestMethod.GET, produces="application/json")
	public void serveSwagger(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        // Only the service context is pushed, because this route has no endpoint id.
        try (ErrorContext.ACNDC svcContext = ErrorContext.pushWithNDC("svc:" + serviceId);) {
            // The guard avoids building the message string when trace logging is off.
            if (logger.isTraceEnabled()) {
                logger.trace("Got swagger file request for service " + serviceId);
            }
            // service needs to be checked
            authService.checkAuth(serviceId,
                serviceService.getServiceManagerCheck(serviceId).getConfig(), req);
            // We do not want to expose the file without checking if
            // the service actually exists
            File openAPIDocFile = lambdaOpenAPIService.getOpenAPIDocFileOrNull_Check(serviceId);
            // A null file is answered with a 404 message and an early return, not an exception.
            if (openAPIDocFile == null) {
                send404("Documentation file not found", resp);
                return;
            }
            InputStream inputStream = new FileInputStream(openAPIDocFile);
            // The MIME type comes from the json extension, and the response also carries the
            // document file's name.
            writeStream(resp, inputStream, MimeTypeUtils.fromExtension("json").mimeType, openAPIDocFile.getName());
        }
	}
}

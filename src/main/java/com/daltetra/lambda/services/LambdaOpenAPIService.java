/*
 * Finds the OpenAPI document, swagger.json, for a service's current generations mapping. It
 * rejects a service with no active generation by throwing IllegalArgumentException. It then picks
 * the mapping's openAPIGeneration, or the first entry when that is blank, and returns
 * services/id/gens/generation/swagger.json if it exists, else null.
 */
package com.daltetra.lambda.services;

import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class LambdaOpenAPIService {
    @Autowired
    private ServicesService servicesService;

    @Autowired
    private LambdaContext lambdaContext;

    @Nullable 
    public File getOpenAPIDocFileOrNull_Check(String serviceId) throws IOException {

        ServiceManager serviceManager = servicesService.getServiceManager(serviceId);
        // The manager's own id, not the argument, is used for the error message and the file path.
        String id = serviceManager.getServiceId();

        if (!serviceManager.isActive()) {
            throw new IllegalArgumentException("No generation is active on service " + id);
        }
        GenerationsMapping mapping = serviceManager.getCurrentGenerationsMapping();

        String openAPIGeneration = mapping.openAPIGeneration;
        // isBlank covers null, empty and whitespace-only values; with entries [g1, g2] and no
        // openAPIGeneration, g1 is used, and an empty entry list makes get(0) throw.
        if (StringUtils.isBlank(openAPIGeneration)) {
            // no openAPIGeneration set: fall back to the first defined generation
            openAPIGeneration = mapping.getEntries().get(0).generation;
        }

        File openAPIDocFile = lambdaContext.getFile("services", id, "gens", openAPIGeneration, "swagger.json");
        // A missing document yields null rather than an exception, so callers must handle null.
        if (openAPIDocFile != null && openAPIDocFile.exists())
            return openAPIDocFile;

        return null;

    }
}

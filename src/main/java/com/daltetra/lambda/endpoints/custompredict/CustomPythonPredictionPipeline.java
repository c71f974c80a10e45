/*
 * Pooled unit for a custom Python endpoint. Construction sets up the enrichment mappings and then
 * starts a Python prediction step over the endpoint's code.py, so building one launches a kernel
 * and may throw if the kernel fails to start.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomPythonPredictionPipeline extends PoolablePipelineWithEnrich {
    public CustomPythonPredictionStep predict;

    public CustomPythonPredictionPipeline(CustomPythonPredictionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        initEnrichMappings(config.enrichMapping, ctx);

        List<String> resourceFoldersPaths = new ArrayList<>();
        // A blank or null ref gives an empty list, which the start request turns into a null
        // resource folder.
        if (StringUtils.isNotBlank(config.managedFolderRef)) {
            resourceFoldersPaths.add(ctx.getManagedFolderFolder(config.managedFolderRef).getAbsolutePath());
        }
        List<String> codePaths = ctx.getLibPathsInEndpointFolder(config.id);
        predict = new CustomPythonPredictionStep(config, ctx, config.modelType,
                ctx.getFileInEndpointFolder(config.id, "code.py"), resourceFoldersPaths, codePaths);
        predict.init();
    }

    @Override
    public void destroy() {
        predict.destroy();
        super.destroy();
    }
}

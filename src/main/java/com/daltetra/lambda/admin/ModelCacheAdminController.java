/*
 * Admin endpoints that import a model archive into the model cache and clear that cache. An import
 * reads the archive from a path on the node's file system, unzips it into a temporary folder, and
 * hands that folder to ModelCacheService. The service fills an import result, which is returned as
 * JSON.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ModelCacheAdminController extends LambdaAPIControllerBase {

    @Autowired
    private ApiNodeAuthVerificationService authService;

    @Autowired
    private ModelCacheService modelCacheService;
    
    @AuditedCall({"msgType", "api-model-cache-import", "modelArchivePath", "${modelArchivePath}"})
    @RequestMapping(value = "/admin/api/model-cache", method = RequestMethod.POST)
    public void importModel(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String modelArchivePath) throws Exception {
        authService.checkAdmin(req);

        logger.infoV("Importing model from the %s archive in model cache", modelArchivePath);

        // Created before the try block so it can still be written after the resources are closed.
        final ModelCacheService.ModelImportResult importResult = new ModelCacheService.ModelImportResult();
        // Java closes the resources in reverse order: the temporary folder first, then the archive
        // stream. Both close whether the import finishes or throws.
        try (
            final InputStream modelArchiveInputStream = Files.newInputStream(Paths.get(modelArchivePath));
            final AutoDelete extractedModel = DSSTempUtils.getTempFolder("model-import", SecretKeyGenerator.generate(16))
        ) {
            logger.info("Extracting archive to: " + extractedModel.getAbsolutePath());
            DKUFileUtils.unzipInputStream(extractedModel, modelArchiveInputStream);

            // Runs with the empty auth context from DSSAuthCtx.newNone(); access was already
            // checked by checkAdmin above.
            modelCacheService.importModel(DSSAuthCtx.newNone(), extractedModel, importResult);
        }

        writeJSON(resp, importResult);
    }


    @AuditedCall({"msgType", "api-model-cache-clear"})
    @RequestMapping(value = "/admin/api/model-cache", method = RequestMethod.DELETE)
    public void clearCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        logger.infoV("Clearing model cache");

        modelCacheService.clear();

        writeSimpleOK(resp);
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");
}

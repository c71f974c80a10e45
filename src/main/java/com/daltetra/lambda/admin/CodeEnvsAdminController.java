/*
 * Admin endpoints for a global cache of code environments. They create one from an archive
 * directory, register one that is already built, and remove unused entries. Creating and
 * registering need admin rights and the apinode_codeenvs_global_cache feature flag. Cleaning
 * checks only admin rights.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.codeenvs.CodeEnvsService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CodeEnvsAdminController extends LambdaAPIControllerBase {

    @Autowired
    private ApiNodeAuthVerificationService authService;

    @Autowired
    private CodeEnvsService codeEnvsService;
    
    @AuditedCall({"msgType", "api-codeenvs-import", "fileDir", "${fileDir}", "language", "${language}"})
    @RequestMapping(value = "/admin/api/cached-code-envs", method = RequestMethod.POST)
    public void createCodeEnv(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String fileDir, @RequestParam String language) throws Exception {
        authService.checkAdmin(req);
         // The flag is checked after the admin check, so a non-admin is refused whatever the flag
         // says. With the flag off, UnsupportedOperationException ends the request before the
         // service is called.
         if (!FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
            logger.info("Global cache not enabled, not creating the code env");
            throw new UnsupportedOperationException("Global cache not enabled");
        }

        logger.infoV("Creating the %s code env from archive %s in global cache", language, fileDir);
        // Returns the cache directory the env now lives in; here it is used only for logging.
        File codeEnvDir = codeEnvsService.createCodeEnv(fileDir, language);
        logger.infoV("Code env %s from archive %s created in global cache dir %s", language, fileDir, codeEnvDir.getAbsolutePath());

        writeSimpleOK(resp);
    }
    
    @AuditedCall({"msgType", "api-codeenvs-register", "exportedEnvDir", "${exportedEnvDir}", "builtEnvDir", "${builtEnvDir}", "language", "${language}"})
    @RequestMapping(value = "/admin/api/register-global-code-env", method = RequestMethod.POST)
    public void registerCodeEnv(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String exportedEnvDir, @RequestParam String builtEnvDir, @RequestParam String language) throws Exception {
        authService.checkAdmin(req);
         // Same flag gate as createCodeEnv; the log text mentions creating even though this path
         // registers.
         if (!FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
            logger.info("Global cache not enabled, not creating the code env");
            throw new UnsupportedOperationException("Global cache not enabled");
        }

        logger.infoV("Registering the %s code env whose exported desc is in %s and built directory is %s", language, exportedEnvDir, builtEnvDir);
        // Language is the first argument here, unlike in createCodeEnv.
        File codeEnvDir = codeEnvsService.registerCodeEnv(language, exportedEnvDir, builtEnvDir);
        logger.infoV("%s code env with desc in %s available in %s registered as %s", language, exportedEnvDir, builtEnvDir, codeEnvDir);

        writeSimpleOK(resp);
    }


    @AuditedCall({"msgType", "api-codeenvs-clean-cache"})
    @RequestMapping(value = "/admin/api/cached-code-envs", method = RequestMethod.DELETE)
    public void cleanCodeEnvCache(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        authService.checkAdmin(req);

        // The result of cleanUnused is written back as JSON. This path is not gated by the feature
        // flag.
        writeJSON(resp, codeEnvsService.cleanUnused());
    }


    /**
     * Uses the same logger name as ModelCacheAdminController, so both write to one log category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");
}

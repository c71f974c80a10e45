/*
 * Exposes the admin HTTP API for managing API services. It creates, lists, enables, disables and
 * deletes services, and imports, preloads and deletes their generations. It also chooses which
 * generations serve traffic, toggles liveness and edits per-endpoint settings files. Every handler
 * runs the admin check on the request before any other work. It then delegates to ServicesService
 * or a ServiceManager, or, for endpoint settings, works directly on files under config/services
 * resolved through LambdaContext. Most handlers carry @AuditedCall; createService and the three
 * mapping or switch handlers instead emit their own audit event after the work has succeeded and
 * the response has been written.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaAPICodes;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ServicesAdminController extends LambdaAPIControllerBase {

    @Autowired
    private ApiNodeAuthVerificationService authService;

    @Autowired
    private ServicesService servicesService;

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private LambdaContext lambdaContext;

	/**
	 * Request body for createService, for example {"serviceId": "scoring"}; only serviceId is read
	 * from it.
	 */
	static class ProtoService {
        String serviceId;
    }

    @AuditedCall({"msgType", "api-services-list"})
    @RequestMapping(value = "/admin/api/services", method = RequestMethod.GET)
    public void listServices(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // Serializes whatever listServices returns directly as the response body.
        writeJSON(resp, servicesService.listServices());
    }

    @RequestMapping(value = "/admin/api/services", method = RequestMethod.POST)
    public void createService(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam(required=false, defaultValue="false") boolean ignoreIfExists) throws Exception {
        authService.checkAdmin(req);
        ProtoService pservice = JSON.parse(req.getInputStream(), ProtoService.class);

        // A body that parses to null, or a serviceId that is empty or whitespace only, falls to
        // the else branch and is rejected with ERR_APINODE_BAD_SERVICE_CREATION_CALL.
        if (pservice != null && !StringUtils.isBlank(pservice.serviceId)) {

            // With ignoreIfExists=true, an id that already has a service manager gets a plain OK
            // and nothing is created. With the default false, createService is called even for an
            // existing id, and its own behaviour decides the outcome.
            if (ignoreIfExists) {
            	// Don't trigger auditing
                ServiceManager sm = servicesService.getServiceManager(pservice.serviceId);
                if (sm != null) {
                    writeSimpleOK(resp);
                    return;
                }
            }

            servicesService.createService(pservice.serviceId);
            writeSimpleOK(resp);

            // Reached only after creation and the OK reply both succeed; if createService throws,
            // no create event is recorded.
            auditTrailService.generic("api-service-create")
            .with("serviceId", pservice.serviceId)
            .emit();
        } else {
            throw new APIIllegalArgumentException(LambdaAPICodes.ERR_APINODE_BAD_SERVICE_CREATION_CALL, "No service id");
        }
    }

    /**
     * The .+ pattern lets the service id keep its dots, e.g. my.service, instead of having the
     * part after the last dot taken as a suffix.
     */
    @AuditedCall({"msgType", "api-service-delete", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId:.+}", method = RequestMethod.DELETE)
    public void deleteService(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        logger.info("Disabling the service");
        // The service is disabled before it is destroyed. This uses the NoFail variant, whereas
        // the disable endpoint below calls the plain disableService.
        servicesService.disableServiceNoFail(serviceId);
        logger.info("Destroying the service");
        servicesService.destroyService(serviceId);
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-list-generations", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/generations", method = RequestMethod.GET)
    public void listAvailableGenerations(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        List<LambdaServiceGenTag.WithStatus> generations = servicesService.getGenerations(serviceId);
        // The list is wrapped by string concatenation. Two generations give
        // {"generations":[{...},{...}]}, and an empty list gives {"generations":[]}.
        writeJSONString(resp, "{\"generations\":" + JSON.json(generations) + "}");
    }

    @AuditedCall({"msgType", "api-service-import", "serviceId", "${serviceId}", "source", "file", "filePath", "${filePath}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/generations/actions/importFromArchive", method = RequestMethod.POST)
    public void importGenerationFromArchive(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String serviceId, @RequestParam String filePath) throws Exception {
        authService.checkAdmin(req);
        // filePath names an archive on the server's own filesystem, taken from the request
        // parameter as given; nothing is uploaded with this call.
        servicesService.importGenerationFromArchive(serviceId, new File(filePath));
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-import", "serviceId", "${serviceId}", "source", "dir", "dirPath", "${dirPath}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/generations/actions/importFromDirectory", method = RequestMethod.POST)
    public void importGenerationFromDirectory(HttpServletRequest req, HttpServletResponse resp,
                                            @PathVariable String serviceId, @RequestParam String dirPath) throws Exception {
        authService.checkAdmin(req);
        // Works like the archive import, but the generation is read from a directory already
        // present on the server.
        servicesService.importGenerationFromDir(serviceId, new File(dirPath));
            writeSimpleOK(resp);
    }


    @AuditedCall({"msgType", "api-service-import", "serviceId", "${serviceId}", "source", "stream"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/generations/actions/importFromStream", method = RequestMethod.POST)
    public void importGenerationFromStream(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String serviceId, @RequestParam("file") MultipartFile filePart) throws Exception {
        authService.checkAdmin(req);

        // The archive arrives as the multipart part named file. Its original file name is only
        // logged, and its content is passed on as a stream.
        logger.info("Importing generation from upload stream: " + filePart.getOriginalFilename());
        servicesService.importGenerationFromStream(serviceId, filePart.getInputStream());
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-preload", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/generations/{generationId}/preload", method = RequestMethod.POST)
    public void preloadGeneration(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String serviceId, @PathVariable String generationId, @RequestParam(required = false) boolean forceRebuildCodeEnvs) throws Exception {
        authService.checkAdmin(req);
        // forceRebuildCodeEnvs is optional; Spring supplies false when a primitive boolean
        // parameter is absent.
        servicesService.preloadGeneration(serviceId, generationId, forceRebuildCodeEnvs);
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-disable", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/disable", method = RequestMethod.POST)
    public void disableService(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        servicesService.disableService(serviceId);
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-enable", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/enable", method = RequestMethod.POST)
    public void enableService(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        servicesService.enableService(serviceId);
        writeSimpleOK(resp);
    }

    @AuditInline
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/setMapping", method = RequestMethod.POST)
    public void setMapping(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        GenerationsMapping mapping = JSON.parse(req.getInputStream(), GenerationsMapping.class);
        // A request body of the JSON literal null makes Validate.notNull throw
        // IllegalArgumentException before any mapping is applied.
        Validate.notNull(mapping);
        servicesService.setMapping(serviceId, mapping);
        writeSimpleOK(resp);

        // Records the mapping as its JSON text, and only once setMapping has returned without
        // throwing.
        auditTrailService.generic("api-service-set-mapping")
        .with("serviceId", serviceId)
        .with("used-mapping", JSON.json(mapping))
        .emit();
    }

    @AuditInline
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/switchToNewest", method = RequestMethod.POST)
    public void switchToNewest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // Returns the id of the generation now in use. That id is echoed to the caller as
        // {"switchedToGeneration": "<id>"} and written into the audit event.
        String usedGeneration = servicesService.switchToNewestGeneration(serviceId);
        writeJSON(resp, CollectionUtils.appendableSSMap().put("switchedToGeneration", usedGeneration).get());

        auditTrailService.generic("api-service-switch-to-newest")
        .with("serviceId", serviceId)
        .with("used-switchedToGeneration", usedGeneration)
        .emit();
    }

    @AuditInline
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/switchTo/{generationId:.+}", method = RequestMethod.POST)
    public void switchToGeneration(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String serviceId, @PathVariable String generationId) throws Exception {
        authService.checkAdmin(req);
        // Routes the service to this one generation; the .+ in the path keeps any dots in the
        // generation id.
        servicesService.switchToSingleGeneration(serviceId, generationId);
        writeSimpleOK(resp);

        auditTrailService.generic("api-service-switch-to-generation")
        .with("serviceId", serviceId)
        .with("used-switchedToGeneration", generationId)
        .emit();
    }

    @AuditedCall({"msgType", "api-service-delete-generation", "serviceId", "${serviceId}", "generationId", "${generationId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/generations/{generationId:.+}", method = RequestMethod.DELETE)
    public void deleteGeneration(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String serviceId, @PathVariable String generationId) throws Exception {
        authService.checkAdmin(req);
        servicesService.destroyGeneration(serviceId, generationId);
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-get-mapping", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/mapping", method = RequestMethod.GET)
    public void getCurrentMapping(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // Uses getServiceManagerCheck, unlike createService, which tests the result of
        // getServiceManager for null. It returns the mapping currently applied.
        writeJSON(resp, servicesService.getServiceManagerCheck(serviceId).getCurrentGenerationsMapping());
    }

    @AuditedCall({"msgType", "api-service-set-not-alive", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/setNotAlive", method = RequestMethod.POST)
    public void setNotAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);

        // Liveness is changed on the service's own manager; setAlive below makes the reverse call.
        ServiceManager sm = servicesService.getServiceManagerCheck(serviceId);
        sm.setNotAlive();

        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-set-alive", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/setAlive", method = RequestMethod.POST)
    public void setAlive(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);

        ServiceManager sm = servicesService.getServiceManagerCheck(serviceId);
        sm.setAlive();

        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-reset-endpoint-settings", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/actions/reset-endpoints-settings", method = RequestMethod.POST)
    public void resetEndpointsSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // Endpoint settings for a service are kept in config/services/<serviceId>; resetting them
        // means deleting that folder.
        File serviceFolder = lambdaContext.getFile("config/services", serviceId);
        // The resolved folder must pass isWithin against the config/services root, or
        // DKUSecurityException is thrown and nothing is deleted. This check runs before the
        // existence test.
        if (!DKUFileUtils.isWithin(lambdaContext.getFile("config/services"), serviceFolder)) {
            throw new DKUSecurityException("Invalid file");
        }

        if (serviceFolder.exists()) { // Possible race, it would lead to FileNotFoundException after a Directory.exists
            DKUFileUtils.forceDelete(serviceFolder);
        }

        // A folder that is already absent still gets an OK, so repeating the reset gives the same
        // reply.
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-set-endpoint-settings", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/admin/api/services/{serviceId}/endpoints/{endpointId}/settings", method = RequestMethod.POST)
    public void setEndpointSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        authService.checkAdmin(req);
        // Each endpoint's settings live in config/services/<serviceId>/<endpointId>.json; for
        // example, service s and endpoint e give config/services/s/e.json.
        File epServerConfig = lambdaContext.getFile("config/services", serviceId, endpointId + ".json");
        // The path check runs before the body is read, so a rejected path never causes the request
        // to be parsed.
        if (!DKUFileUtils.isWithin(lambdaContext.getFile("config/services"), epServerConfig)) {
            throw new DKUSecurityException("Invalid file");
        }

        EndpointServerSideConfig essc = getRequestBodyAs(req, EndpointServerSideConfig.class);

        // Writes the parsed body to that file as pretty JSON. resetEndpointsSettings is the call
        // that removes these files again, together with the service's folder.
        JSON.prettyToFile(essc, epServerConfig);
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-service-clean-unused"})
    @RequestMapping(value="/admin/api/services-clean-unused", method=RequestMethod.DELETE)
    public void cleanUnused(HttpServletRequest req,HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // Responds with whatever cleanUnused returns, serialized as JSON.
        writeJSON(resp, servicesService.cleanUnused());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");

}

/*
 * Admin HTTP endpoints that list, create and delete admin API keys, by key value or by id. Each
 * handler runs the admin check first, then calls the key CRUD service and writes the response.
 * Only after that does it emit an audit event, so a request whose check or operation throws leaves
 * no audit record.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.lambda.auth.AdminAuthCRUDService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AuthAdminController extends LambdaAPIControllerBase {
    @Autowired
    private ApiNodeAuthVerificationService authService;

    @Autowired
    private AdminAuthCRUDService crudService;

    @Autowired
    private AuditTrailService auditTrailService;

    // =========================================================================
    //
    // ADMIN KEYS
    //
    // =========================================================================

    @RequestMapping(value = "/admin/api/keys", method = RequestMethod.GET)
    public void listKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        List<AdminAPIKey> keys = crudService.listKeys();
        // The managed key field is cleared on every key before serialization, so it is not part of
        // the JSON returned.
        keys.forEach(AdminAPIKey::clearManagedKeyField);

        writeJSON(resp, keys);
        auditTrailService.generic("admin-keys-list").emit();
    }

    @RequestMapping(value = "/admin/api/keys", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        AdminAPIKey requestedKey = getRequestBodyAs(req, AdminAPIKey.class);

        AdminAPIKey createdKey = crudService.createAdminKey(requestedKey);
        // The created key is cleared the same way; its id goes into the audit event.
        createdKey.clearManagedKeyField();
        writeJSON(resp, createdKey);
        auditTrailService.generic("admin-key-create").with("newKeyId", createdKey.id).emit();
    }

    /**
     * The .+ pattern keeps the whole path segment as the key, so a value containing dots is not
     * cut at its last dot.
     */
    @RequestMapping(value = "/admin/api/keys/{key:.+}", method = RequestMethod.DELETE)
    public void deleteKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String key) throws Exception {
        authService.checkAdmin(req);

        crudService.deleteAdminKeyByKey(key);
        writeSimpleOK(resp);
        auditTrailService.generic("admin-key-delete").emit();
    }
    
    /**
     * Deletes by key id rather than by key value. Both delete routes emit the same audit message
     * type.
     */
    @RequestMapping(value = "/admin/api/keys/{id:.+}/key", method = RequestMethod.DELETE)
    public void deleteKeyById(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id) throws Exception {
        authService.checkAdmin(req);

        crudService.deleteAdminKeyById(id);
        writeSimpleOK(resp);
        auditTrailService.generic("admin-key-delete").emit();
    }
}

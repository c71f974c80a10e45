/*
 * Hands out the API node's in-memory API key over HTTP to callers that present the shared secret,
 * instead of admin credentials. The shared-secret check runs before the key is read.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class InternalApiKeyPrivilegedIntercomController extends LambdaAPIControllerBase {

    @Autowired
    private ApiNodeAuthVerificationService apiNodeAuthService;

    @Autowired
    private SharedSecretAuthService sharedSecretAuthService;

    @RequestMapping(value = "/admin/api/pintercom/internal-api-key/get-temporary-admin-key", method = RequestMethod.GET)
    public void getInternalApiKey(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        sharedSecretAuthService.failIfNoSharedSecret(req);

        // The key object is serialized as JSON into the response body. No admin check applies on
        // this path.
        writeJSON(resp, apiNodeAuthService.getInMemoryAPIKey());
    }

}

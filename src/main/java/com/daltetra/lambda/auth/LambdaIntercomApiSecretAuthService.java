/*
 * Guards internal calls with a random secret generated once per service instance.
 * getInternalApiSecret hands out the secret, and failIfNoInternalApiSecret requires the
 * X-DKU-PythonIntercomApiSecret header to match it. Each check records its outcome in the audit
 * context.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.util.SecretKeyGenerator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LambdaIntercomApiSecretAuthService {

    private static final String AUDIT_LOG_REF_UNAUTHORIZED_INTERNAL_CALL = "unauthorizedInternalCall";

    static final String HEADER_KEY = "X-DKU-PythonIntercomApiSecret";

    private final String SECRET = SecretKeyGenerator.generate(64);

    public String getInternalApiSecret() {
        return SECRET;
    }

    public void failIfNoInternalApiSecret(HttpServletRequest req) throws SecurityException {
        final String headerValue = req.getHeader(HEADER_KEY);
        // Whitespace around the header value is trimmed before the comparison. A missing header
        // fails the same way as a wrong one.
        if (headerValue == null || !StringUtils.equals(headerValue.trim(), SECRET)) {
            AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_INTERNAL_CALL, "true");
            throw new SecurityException("You are not allowed to call this API");
        }
        AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_INTERNAL_CALL, "false");
    }
}

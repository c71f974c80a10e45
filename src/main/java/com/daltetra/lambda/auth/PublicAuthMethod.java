/*
 * Accepts every request without any check, and supplies no internal-call key.
 */
package com.daltetra.lambda.auth;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import javax.servlet.http.HttpServletRequest;

public class PublicAuthMethod implements AuthMethod<QueryAPIKey> {
	private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

	@Override
	public void validate(HttpServletRequest request) {
		logger.debugV("Public access configured, no specific authentication needed");
	}

	@Override
	public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest req) {
		// Callers get null under public access and must handle having no key.
		return null;
	}
}

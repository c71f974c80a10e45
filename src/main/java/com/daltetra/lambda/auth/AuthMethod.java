/*
 * Contract for one way of authenticating a request: validate rejects the request by throwing, and
 * getApiKeyForInternalCalls returns the key the request carries.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for auth
 */
public interface AuthMethod<T extends APIKeyBase> {

    public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException;

    public T getApiKeyForInternalCalls(HttpServletRequest request);

}

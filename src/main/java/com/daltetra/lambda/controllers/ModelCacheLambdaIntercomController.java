/*
 * Exposes a model cache service over internal lambda-intercom routes. The routes return a cached
 * model's local path, its base model key and its metadata, and trigger a download that runs only
 * when needed. Every handler calls failIfNoInternalApiSecret on the request before touching the
 * cache. The download and metadata calls run with DSSAuthCtx.newNone() and an optional connection
 * name.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ModelCacheLambdaIntercomController extends LambdaAPIControllerBase {

	@Autowired
	private ModelCacheService modelCacheService;

	@Autowired
	private LambdaIntercomApiSecretAuthService authService;

	/**
	 * Response wrapper, so the path is written as a JSON object with a modelPath field rather than
	 * as a bare string.
	 */
	public static class LocalModelInfo {
		public final String modelPath;
		LocalModelInfo (String modelPath) {
			this.modelPath = modelPath;
		}
	}
	
	@RequestMapping(value="lambda-intercom/ml/hf/model/local-path", produces = "application/json", method= { RequestMethod.GET })
	public void getModelLocalPath(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey) throws Exception {
	    	// This check must stay first in each handler, so that no cache call runs before the
	    	// internal secret check.
	    	authService.failIfNoInternalApiSecret(req);
		writeJSON(resp, new LocalModelInfo(modelCacheService.getLocalModelPath(modelKey)));	
	}

	@RequestMapping(value="lambda-intercom/ml/hf/model/base-model-key", produces = "application/json", method= { RequestMethod.GET })
	public void getBaseModelKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey) throws Exception {
	    	authService.failIfNoInternalApiSecret(req);
		// The key is written exactly as the service returns it, with no wrapper object.
		writeJSON(resp, modelCacheService.getBaseModelKey(modelKey));	
	}

	@RequestMapping(value="lambda-intercom/ml/hf/download-model-if-needed", method={ RequestMethod.POST })
	public void downloadModel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey, @RequestParam(required = false) String connectionName) throws Exception {
	    	authService.failIfNoInternalApiSecret(req);
		// connectionName is null when the parameter is absent. The simple OK is written only after
		// this call returns without throwing.
		modelCacheService.downloadModelIfNeeded_Check(modelKey, DSSAuthCtx.newNone(), connectionName);
		writeSimpleOK(resp);
	}

	@RequestMapping(value="lambda-intercom/ml/hf/model/metadata", produces = "application/json", method= { RequestMethod.GET })
	public void getMetadata(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey,  @RequestParam(required = false) String connectionName) throws Exception {
	    	authService.failIfNoInternalApiSecret(req);
		// Uses the same empty auth context and optional connection as the download route.
		writeJSON(resp, modelCacheService.getModelMetadata_Check(modelKey, DSSAuthCtx.newNone(), connectionName));	
	}
}

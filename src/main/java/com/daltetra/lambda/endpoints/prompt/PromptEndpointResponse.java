/*
 * Holds what a prompt endpoint returns: the prompt result, the API context and timings.
 */
package com.daltetra.lambda.endpoints.prompt;

import com.daltetra.dip.llm.promptstudio.PromptResponse;
import com.daltetra.lambda.model.api.ResponseElements;

public class PromptEndpointResponse {

	public PromptResponse.SingleInputPromptResponse result;

	public PromptEndpointResponse(ResponseElements.Context context) {
		this.apiContext = context;
	}

	/**
	 * Both values are in microseconds and are set by the handler.
	 */
	static class Timing {
		long inference;
		long wait;
	}

	public Timing timing = new Timing();

	public ResponseElements.Context apiContext;
}

/*
 * Pooled pipeline type for dataset lookups; destroy simply delegates to
 * PoolablePipelineWithEnrich.
 */
package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;

public class DatasetsLookupPipeline extends PoolablePipelineWithEnrich {
	DatasetsLookupPipeline() {
		super();
	}

	@Override
	public void destroy() {
		super.destroy();
	}
}

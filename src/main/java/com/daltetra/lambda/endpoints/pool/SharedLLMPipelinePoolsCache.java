package com.daltetra.lambda.endpoints.pool;

import com.daltetra.lambda.endpoints.prompt.LLMPipeline;

import org.springframework.stereotype.Service;

/*
    Spring service holding the shared LLM pipeline pools, one per scope.
 */
@Service
public class SharedLLMPipelinePoolsCache extends SharedPipelinePoolsCache<LLMPipeline> {
}

/*
 * Exercises the shared single-pipeline pool with threads coordinated through plain counters and a
 * step number. Each worker thread inits the shared "my-llm" pool and starts sub-threads. Each
 * sub-thread acquires the pipeline, holds it until currentStep reaches its arrival rank, then
 * releases it; a failing one calls destroyOnError instead. The main thread checks by reflection
 * that destroy keeps the pipeline while a user remains and clears it once all are done. It also
 * checks that acquire then fails, and that a later init re-creates the pipeline. A failed check
 * throws RuntimeException.
 */
package com.daltetra.lambda.endpoints.pool;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.endpoints.prompt.LLMPipeline;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SharedPipelinePoolCacheTest {

	public static void main(String[] args) {
		try {
			new SharedPipelinePoolCacheTest().testPoolSharingWithTwoThread();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sub-threads bump these after acquiring and after finishing; the main thread polls them to
	 * move the scenario forward.
	 */
	int nThreadProcessing = 0;
	int nThreadDone = 0;
	int currentStep = 0; // step=1: after first wait ; step=2: after error ; step=3: after additional acquire ;
						 // step=4: shutdown signal sent by initial thread
	
	public void testPoolSharingWithTwoThread() throws Exception{
		
		SharedLLMPipelinePoolsCache cache = new SharedLLMPipelinePoolsCache();

		// Uses the same scope as the worker threads, so this is the very pool they init, and the
		// main thread can destroy it and inspect its pipeline.
		SharedLLMPipelinePoolsCache.SinglePipelineSharedPool pool = cache.getPool(MockedLLMPipeline::new, "my-llm");
		// The sub-thread with index 1 calls destroyOnError instead of release.
		startNewThreads(cache, 2, 1);
		waitForThreadToStart(1);
		setStep(1);
		waitForThreadToStart(2);
		
		// A second init of the same pool raises its usage count to two, so the first destroy below
		// only decrements it.
		startNewThreads(cache, 2, null);
		setStep(2);
		waitForThreadToStart(3);
		setStep(3);
		waitForThreadToStart(4);
		
		pool.destroy(); // desactivate the pool, one pipeline still active (not released)
		// assert pool is active
		if (getPipelineFromPool(pool) == null) {
			throw new RuntimeException("Pipeline should not have been destroyed");
		}
		// Step 4 lets the last holder finish. The second destroy then runs at once if the permit
		// is free, or is deferred to that holder's release.
		setStep(4);
		pool.destroy(); // shutdown should be done now
		waitForThreadToFinish(4);
		// assert pool is destroyed
		if (getPipelineFromPool(pool) != null) {
			throw new RuntimeException("Pipeline should have been destroyed");
		}
		// Assert acquiring now throws an exception
		boolean acquired = false;
		try {
			// By now the pipeline field is null, so acquire throws before taking the permit.
			pool.acquire();
			acquired = true;
		} catch (Throwable e) {}
		if (acquired) {
			throw new RuntimeException("Acquiring should have failed");
		}

		// Reset nbThread
		nThreadProcessing = 0;
		nThreadDone = 0;
		currentStep = 0;

		// init finds the pipeline null and creates a new one. With step 2 set, both sub-threads
		// pass their gate without further steps.
		startNewThreads(cache, 2, null);
		setStep(2);
		waitForThreadToFinish(2);
		// The usage count drops from one to zero, and the permit is free after both releases, so
		// this destroy runs immediately.
		pool.destroy(); // desactivate the pool, no more pipeline still active (not released)
		// assert pool is destroyed
		if (getPipelineFromPool(pool) != null) {
			throw new RuntimeException("Pipeline should have been destroyed");
		}
	}

	/**
	 * Reads the private pipeline field; null means the pool has destroyed its pipeline.
	 */
	private LLMPipeline getPipelineFromPool(SharedLLMPipelinePoolsCache.SinglePipelineSharedPool pool) throws NoSuchFieldException, IllegalAccessException {
		// Acquire the private field
		Field privateField = SharedLLMPipelinePoolsCache.SinglePipelineSharedPool.class.getDeclaredField("pipeline");
		// Set the accessibility as true
		privateField.setAccessible(true);
		// Retrieve the value
		return (LLMPipeline) privateField.get(pool);
	}

	/**
	 * Each call adds one user to the pool through init, then launches nbSubThread sub-threads.
	 * threadNShouldFail is the index of the one that fails, or null for none.
	 */
	private void startNewThreads(SharedLLMPipelinePoolsCache cache, int nbSubThread, Integer threadNShouldFail) {
		new Thread(() -> { // Start a thread that will initialize and use the pipeline pool
			SharedLLMPipelinePoolsCache.SinglePipelineSharedPool pool = cache.getPool(MockedLLMPipeline::new, "my-llm");
			try {
				pool.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			for (int i = 0; i < nbSubThread; i++) {
				parallelProcess(pool, threadNShouldFail != null && i == threadNShouldFail).start();
			}
		}).start();
	}

	void setStep(int step) {
 		this.currentStep = step;
	}

	/**
	 * No code notifies this monitor, so the loop is a 100 ms poll until exactly step sub-threads
	 * have acquired the pipeline.
	 */
	void waitForThreadToStart(int step) throws InterruptedException {
		while(nThreadProcessing != step) {
			synchronized (this) {
				this.wait(100);
			}
		}
	}
	void waitForThreadToFinish(int step) throws InterruptedException {
		while(nThreadDone != step) {
			synchronized (this) {
				this.wait(100);
			}
		}
	}

	/**
	 * nThreadProcessing after the increment is this sub-thread's arrival rank, which it must wait
	 * for in currentStep. A failing sub-thread skips release, because destroyOnError releases the
	 * permit itself after re-creating the pipeline.
	 */
	private Thread parallelProcess(SharedLLMPipelinePoolsCache.SinglePipelineSharedPool pool, boolean shouldFail) {
		return new Thread(() -> {
			try {
				logger.info("Waiting acquiring");
				LLMPipeline pipeline = pool.acquire();
				logger.info("Acquired");
				nThreadProcessing++;
				synchronized (this){
					// Holds the pipeline for at least 200 ms, so later sub-threads queue on the
					// pool's permit meanwhile.
					this.wait(200);
					if (shouldFail) {
						pool.destroyOnError(pipeline);
					}
					while (currentStep < nThreadProcessing) {
						this.wait(100);
					}
				}
				if (!shouldFail) {
					logger.info("Releasing");
					pool.release(pipeline);
					logger.info("Released");
				}
				nThreadDone++;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Its client does no real work, so building and destroying pipelines costs almost nothing.
	 */
	public static class MockedLLMPipeline extends LLMPipeline {
		public MockedLLMPipeline() {
			super(new MockedLLMClient());
		}
	}
	public static class MockedLLMClient implements LLMClient {

		public boolean supportNativeBatch() {
			return false;
		}

		public boolean requiresCostLimiting() {
			return false;
		}

		public String getCostLimitingProviderId() {
			return null;
		}

		public AbstractLLMConnection getConnection() {
			return null;
		}

		public int getMaxParallelism() {
			return 0;
		}

		@Override
		public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
			// Sleep 0.1s to simulate actual processing time
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return new ArrayList<>();
		}

		public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
			return null;
		}

		public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
			return new ComputeResourceUsage();
		}

		public EnrichedLLMStructuredRef getEnrichedRef() throws Exception {
			return null;
		}

		public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
			return chatMessages;
		}

		@Override
		public void close() throws Exception {
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.lambda.sharedpipelinepooltest");

}

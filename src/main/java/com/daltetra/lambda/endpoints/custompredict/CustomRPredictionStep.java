/*
 * Serves predictions by handing each item to an R function kernel over a ResponderKernelLink. init
 * must run before process: it creates the link, a temporary work folder and the kernel, then sends
 * a StartRequest naming the user function, code path and resource folders, cleaning everything up
 * if any step fails. process turns each item's JSON features and enrichment columns into an
 * argument map, sends one request per item, and maps the reply into a classification or regression
 * result according to the configured model type. The link, kernel and work folder are shared by
 * all three phases; cleanupResources and destroy release them.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.endpoints.rfunction.RFunctionKernel;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomRPredictionStep implements PredictionStep {
	private final CustomRPredictionEndpointConfig ep;
	private final ServiceGenContext ctx;
	private final File codePath;
	private final List<String> resourceFoldersPaths;
	private final List<String> userCodePaths;
	/**
	 * These three fields are set in init and set back to null by cleanupResources, so destroy
	 * checks each one for null before touching it.
	 */
	private RFunctionKernel kernel;
	private ResponderKernelLink link;
	private AutoDelete kernelWorkDir;
	
	@Autowired private LambdaContext lambdaContext;
	
	@Autowired PasswordEncryptionService passwordEncryptionService;
	
	public CustomRPredictionStep(CustomRPredictionEndpointConfig ep, ServiceGenContext ctx, File codePath, 
			                     List<String> resourceFoldersPaths, List<String> userCodePaths
	) {
		// Autowiring runs first so that lambdaContext and passwordEncryptionService are filled in
		// before init or process use them.
		SpringUtils.getInstance().autowire(this);
		this.ep = ep;
		this.ctx = ctx;
		this.codePath = codePath;
		this.resourceFoldersPaths = resourceFoldersPaths;
		this.userCodePaths = userCodePaths;
	}
	
	public void init() throws Exception {
		// Each step gets its own freshly generated key for the link, so the kernel it starts must
		// be given this same link.
		link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
		File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "R-env-live");
		
		// The random suffix gives each step a distinct folder name under the lambda temp folder.
		kernelWorkDir = lambdaContext.getTempFolder("lambda-cust-pred-R-" + SecretKeyGenerator.generate(8));
		logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s", kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());

		try {
			// On a dev lambda server the dev flag is true and the LAMBDA_DEV_SERVER process type
			// is passed; otherwise the flag is false and the type is null.
			kernel = new RFunctionKernel(link, ctx, userCodePaths, codeEnvFolder, kernelWorkDir,
			                     ApplicationConfigurator.isDevLambdaServer(),
			                     ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null); 
			kernel.start();
			
			RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(ep.userFunctionName, ep.passArgumentsAsList, codePath, resourceFoldersPaths);
			// The start handshake has to succeed before any prediction request; a reply with ok
			// false becomes an Exception carrying the kernel's reason.
			RFunctionKernel.StartResponse started = link.execute(req, RFunctionKernel.StartResponse.class, "Failed to initiate function server");
			if (!started.ok) { 
				throw new Exception("Failed to start custom prediction kernel: " + started.reason);
			}
		} catch (SocketBlockLinkException e) {
			// The kernel's log tail is attached to the error, which may be turned into an
			// IOException reporting that the process died; resources are freed before rethrowing
			// so a failed init leaves no running kernel or temp folder.
			e.withLogTail(kernel);
			IOException fe = kernel.maybeRethrowAsProcessDied(e);
			cleanupResources();
			throw fe;
		} catch (Exception e) {
			cleanupResources();
			throw e;
		}
	}
	
	protected void cleanupResources() {
		try {
			// The link is closed and the kernel killed in separate tries, so a failing close does
			// not skip the kill; the work directory is closed separately either way.
			link.close();
		} catch (Exception ex) {
			logger.error("Failed to cleanup custom prediction kernel", ex);
		}
		try {
			kernel.killWithoutMercy();
		} catch (Exception ex) {
			logger.error("Failed to cleanup custom prediction kernel", ex);
		}
		try { 
			kernelWorkDir.close();
		} catch (Exception e) {
			logger.error("Error cleaning kernel work directory", e);
		}
        
		// Clearing the fields makes a later destroy skip the link, kernel and folder that were
		// already released here.
		link = null;
        kernel = null;
        kernelWorkDir = null;
        
	}
	
    /**
     * Sent over the link once per predicted item: params maps argument names to values, and
     * usedAPIKey holds the decrypted API key or stays null when the message has none.
     */
    static class RFunctionRequest {
    	Map<String, Object> params;
    	String usedAPIKey;
	}
    
	@Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
		PredictionResponse resp = new PredictionResponse();
		
		// One result is added per item, in order, so result i matches itemsToPredict i;
		// prePredictIgnoreReasons and table.rows are read with the same index.
		for (int i = 0; i < message.itemsToPredict.size(); ++i) { 
			MultiplePredictionQuery.Item itemToPredict = message.itemsToPredict.get(i);

			// Items that already carry an ignore reason are reported as ignored and never reach
			// the kernel.
			if (message.prePredictIgnoreReasons.get(i) != null) {
				PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
				item.ignored = true;
	            item.ignoreReason = message.prePredictIgnoreReasons.get(i);
	            
	            resp.results.add(item);
			} else {
				Map<String,Object> arguments = Maps.newHashMap();
				for (Map.Entry<String,JsonElement> e : itemToPredict.features.entrySet()) {
					JsonElement v = e.getValue();
					// Numbers become doubles (3 becomes 3.0), booleans stay booleans and other
					// primitives become strings; JSON null becomes null, and objects or arrays are
					// passed as their JSON text, so [1,2] becomes "[1,2]".
					if (v instanceof JsonPrimitive) {
						JsonPrimitive pv = (JsonPrimitive)v;
						if (pv.isNumber()) {
							arguments.put(e.getKey(), pv.getAsNumber().doubleValue()); 
						} else if (pv.isBoolean()) {
							arguments.put(e.getKey(), pv.getAsBoolean());
						} else {
							arguments.put(e.getKey(), pv.getAsString());
						}
					} else {
						arguments.put(e.getKey(), v.isJsonNull() ? null : v.toString());
					}
				}
				
				// Process all enrich features, even though they could be in features already
				if (!message.columnsSQLTypes.isEmpty()) {
					// Each table column's value in row i is converted with its SQL type and
					// overwrites any feature of the same name, except when the column has no SQL
					// type and the features already supplied it.
					for (MemColumn memCol : message.table.columnsList) {
						Integer sqlType = message.columnsSQLTypes.get(memCol.getName());
						if (sqlType == null && arguments.containsKey(memCol.getName())) {
							continue;
						}
						String value = message.table.rows.get(i).get(memCol);
						arguments.put(memCol.getName(), EndpointUtils.getSQLValue(value, sqlType));
					}
				}
				
				RFunctionRequest kernelReq = new RFunctionRequest();
				kernelReq.params = arguments;
				if (message.apiKey != null) {
					kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(message.apiKey.key);
				}
				
				RFunctionKernel.FunctionResponse kernelRet;
				try {
					kernelRet = link.execute(kernelReq, RFunctionKernel.FunctionResponse.class, "Failed to run prediction");
				} catch (SocketBlockLinkException e) {
					e.withLogTail(kernel);
					throw kernel.maybeRethrowAsProcessDied(e);
				}
				if (logger.isTraceEnabled()) {
					logger.trace("Kernel returned " + JSON.json(kernelRet));
				}
				// A failure reported by the kernel aborts the whole batch, and results built for
				// earlier items are dropped.
				if (!kernelRet.ok) {
					throw new Exception(kernelRet.reason);
				}
		        JsonElement ret = kernelRet.resp;
		        // Overwritten for every item, so the response ends up with the last item's
		        // execution time.
		        resp.timing.functionInternal = kernelRet.execTimeUS;
		        
	            // A JSON object reply is parsed as a full result item; a scalar reply becomes the
	            // prediction, as a string for classification or as a double for regression ("12.5"
	            // gives 12.5); a null reply marks the item IGNORED_BY_MODEL.
	            if (ret != null && ret.isJsonObject()) {
	            	if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
		            	resp.results.add(JSON.parse(ret, PredictionResponse.ClassificationResponseItem.class));
	            	} else {
	            		resp.results.add(JSON.parse(ret, PredictionResponse.RegressionResponseItem.class));
	            	}
	            } else if (ret != null) {
	            	if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
						PredictionResponse.ClassificationResponseItem classificationItem = new PredictionResponse.ClassificationResponseItem();
		            	classificationItem.prediction = ret.getAsString();
		            	resp.results.add(classificationItem);
	            	} else {
						PredictionResponse.RegressionResponseItem regressionItem = new PredictionResponse.RegressionResponseItem();
						regressionItem.prediction = ret.getAsDouble();
						resp.results.add(regressionItem);
	            	}
				} else {
					PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
					item.ignored = true;
		            item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
		            
		            resp.results.add(item);
				}
			}
		}
		return resp;
    }

	@Override
	public void destroy() {
		// The link is closed and the kernel killed only when init left them in place; the folder
		// is closed last.
		if (this.link != null) {
			try {
				this.link.close();
				this.kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
		}
		if (this.kernel != null) {
	        this.kernel.killNoWaitNoException(false);
		}
        if (this.kernelWorkDir != null) {
        	kernelWorkDir.close();
        }
	}
    
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}

/*
 * Owns one running R function kernel, its link, and its own temporary work directory, for use by
 * an endpoint's pipeline pool. The constructor resolves paths, starts the kernel and completes a
 * start handshake. If any step fails, it tears down what it built and rethrows, so a partly built
 * pipeline is never returned. The handler then sends calls through getLink and uses getKernel for
 * error logs, and destroy stops the kernel, closes the link and closes the work directory.
 */
package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class RFunctionPipeline implements PoolablePipeline{

    private AutoDelete kernelWorkDir;
    private RFunctionKernel kernel;
    private ResponderKernelLink link;

    @Autowired private LambdaContext lambdaContext;

    public RFunctionPipeline(final RFunctionEndpointConfig config, final ServiceGenContext ctx) throws Exception {
        // Must run first, because lambdaContext is used below for the temp folder.
        SpringUtils.getInstance().autowire(this);

        List<String> resourceFoldersPaths = new ArrayList<>();
        // Each managed folder ref becomes an absolute path, kept in config order.
        for(String mf : config.managedFolderRefs) {
            resourceFoldersPaths.add(ctx.getManagedFolderFolder(mf).getAbsolutePath());
        }
        List<String> codePaths = ctx.getLibPathsInEndpointFolder(config.id);

        // Each pipeline gets its own link, built with a newly generated key.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));

        final File codeEnvFolder = ctx.getFileInEndpointFolder(config.id, "R-env-live");

        // The random suffix gives every pipeline a separate work directory.
        kernelWorkDir = lambdaContext.getTempFolder("lambda-rfunc-" + SecretKeyGenerator.generate(8));
        logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
                kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), config.id, ctx.getGenerationId());
        try {
            // isDevLambdaServer decides both impersonation and the cgroup type. True gives
            // impersonation with LAMBDA_DEV_SERVER. False gives neither, with a null type.
            kernel = new RFunctionKernel(link, ctx, 
                    codePaths, 
                    codeEnvFolder, 
                    kernelWorkDir, 
                    ApplicationConfigurator.isDevLambdaServer(),
                    ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
            kernel.start();

            // The handshake names the function to load from code.R, states whether arguments are
            // passed as a list, and passes the resource folder paths. It must succeed before the
            // pipeline is used.
            final RFunctionKernel.StartRequest req = 
                    new RFunctionKernel.StartRequest(config.userFunctionName, config.passArgumentsAsList,
                            ctx.getFileInEndpointFolder(config.id, "code.R"),
                            resourceFoldersPaths);
            final RFunctionKernel.StartResponse started = this.link.execute(req, RFunctionKernel.StartResponse.class, "Failed to initiate function server");
            if (!started.ok) {
                throw new Exception("Failed to start custom prediction kernel: " + started.reason);
            }
        } catch(SocketBlockLinkException e) {
            e.withLogTail(this.kernel);
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            cleanupResources();
            throw fe;
        } catch(Exception e) {
            cleanupResources();
            throw e;
        }
    }

    /**
     * Each step is wrapped separately, so one failure does not stop the others. Nulling the fields
     * afterwards makes a later destroy skip every step.
     */
    protected void cleanupResources() {
        try {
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
        } catch(Exception e) {
            logger.error("Error cleaning kernel work directory", e);
        }
        link = null;
        kernel = null;
        kernelWorkDir = null;
    }


    /**
     * The handler uses this to attach the kernel's log tail to link errors.
     */
    public DSSKernelBase getKernel()
    {
        return kernel;
    }

    public ResponderKernelLink getLink() {
        return link;
    }

    @Override
    public void destroy() {
        // The hard kill runs only while the link is set, and a failure in close skips it. The stop
        // request below still runs.
        if(link != null) {
            try {
                link.close();
                kernel.killWithoutMercy();
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
        }

        if(kernel != null) {
            // A second stop request that neither waits nor throws.
            kernel.killNoWaitNoException(false);
        }
        if(kernelWorkDir != null) {
            kernelWorkDir.close();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.rfunction");
}

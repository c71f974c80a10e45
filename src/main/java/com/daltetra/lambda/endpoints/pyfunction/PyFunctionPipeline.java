/*
 * Owns one running Python function kernel, together with its link and its own temporary work
 * directory, for use by an endpoint's pipeline pool. The constructor resolves paths, starts the
 * kernel and completes a start handshake. On any failure it tears down what it built and rethrows,
 * so a half-built pipeline is never returned. After that, the handler sends calls through getLink
 * and reads getKernel for error logs, and destroy stops the kernel, closes the link and closes the
 * work directory.
 */
package com.daltetra.lambda.endpoints.pyfunction;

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
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PyFunctionPipeline implements PoolablePipeline{

    private PyFunctionKernel kernel;
    private ResponderKernelLink link;
    private AutoDelete kernelWorkDir;
    @Autowired protected LambdaContext lambdaContext;

    public PyFunctionPipeline(final PyFunctionEndpointConfig config, final ServiceGenContext ctx) throws Exception {
        // Must run first, because lambdaContext is needed below for the temp folder.
        SpringUtils.getInstance().autowire(this);

        List<String> resourceFoldersPaths = new ArrayList<>();
        // Managed folder refs become absolute paths, kept in config order.
        for(String mf : config.managedFolderRefs) {
            resourceFoldersPaths.add(ctx.getManagedFolderFolder(mf).getAbsolutePath());
        }
        List<String> codePaths = ctx.getLibPathsInEndpointFolder(config.id);

        // Each pipeline gets its own link, built with a newly generated key.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));

        final File codeEnvFolder = ctx.getFileInEndpointFolder(config.id, "python-env-live");

        // The random suffix gives each pipeline its own work directory, even when several serve
        // the same endpoint.
        kernelWorkDir = lambdaContext.getTempFolder("lambda-pyfunc-" + SecretKeyGenerator.generate(8));
        logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
                kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), config.id, ctx.getGenerationId());
        try {
            // Impersonation and the cgroup process type both follow isDevLambdaServer. True gives
            // impersonation with LAMBDA_DEV_SERVER. False gives neither, with a null type.
            kernel = new PyFunctionKernel(link, ctx,
                    config.id,
                    codePaths, 
                    codeEnvFolder, 
                    kernelWorkDir, 
                    ApplicationConfigurator.isDevLambdaServer(),
                    ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
            kernel.start();


            // The handshake names the function to load from code.py and passes the resource folder
            // paths. It must succeed before the pipeline is handed out.
            final PyFunctionKernel.StartRequest req = 
                    new PyFunctionKernel.StartRequest(
                            config.userFunctionName,
                            ctx.getFileInEndpointFolder(config.id, "code.py"),
                            resourceFoldersPaths);
            final PyFunctionKernel.StartResponse started = this.link.execute(req, PyFunctionKernel.StartResponse.class, "Failed to initiate function server");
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
     * Each step has its own try, so one failure does not skip the rest. The fields are nulled
     * afterwards, which makes a later destroy do nothing.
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
     * Used by the handler to attach the kernel's log tail to link errors.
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
        // Close and the hard kill run only while the link is set. A failure in close skips the
        // kill, but the next step still asks the kernel to stop.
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

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.pyfunction");
}

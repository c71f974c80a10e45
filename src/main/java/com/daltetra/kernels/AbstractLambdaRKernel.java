/*
 * Builds the command and environment for an R kernel process on the API node, then hands startup
 * to the inherited kernel. The R binary comes from the code env when present, otherwise from
 * DKURBIN. Before the superclass launches the process, createAndStartProcess extends
 * DKU_SOURCE_LIB_R_PATH with the user code paths and sets the service and generation ids. Unlike
 * the Python kernel, it creates no worker pool and does not set IS_LAMBDA_SERVER.
 */
package com.daltetra.kernels;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedRKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractLambdaRKernel extends AbstractImpersonableSecretProtectedRKernel<ResponderKernelLink> {
    private final File codeEnvFolder;
    private final List<String> userCodePaths;
    private final ServiceGenContext ctx;

    protected AbstractLambdaRKernel(ResponderKernelLink link, ServiceGenContext ctx,
                                    List<String> userCodePaths, File codeEnvFolder, File kernelWorkDir, boolean impersonate,
                                    GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        // The ticket is created inline because the super call must come before any use of this
        // object's fields.
        super(link, cGrouppableProcessType,
                SpringUtils.getBean(APITicketService.class).createTicket(DSSAuthCtx.newNone(), null, null),
                false, kernelWorkDir, impersonate, null, DSSAuthCtx.newNone(), null);
        this.ctx = ctx;
        this.codeEnvFolder = codeEnvFolder;
        this.userCodePaths = userCodePaths;
        // The intercom secret goes into the inherited map once super has returned.
        this.kernelEnvVariables.put("LAMBDA_INTERCOM_API_SECRET",
                SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret());
    }

    @Override
    protected List<String> getRCmd() {
        List<String> cmd = new ArrayList<>();
        // Logged each time the command is built.
        logger.info("Starting R kernel codeEnvFolder=" + codeEnvFolder);
        // Uses env/bin/R only when the folder exists, is a directory and holds that file;
        // otherwise DKURBIN is required.
        if (codeEnvFolder != null && codeEnvFolder.isDirectory() && new File(codeEnvFolder, "env/bin/R").isFile()) {
            cmd.add(new File(codeEnvFolder, "env/bin/R").getAbsolutePath());

        } else {
            String rBin = System.getenv("DKURBIN");
            // An Error is thrown when no R binary can be found.
            if (rBin == null) throw new Error("environment variable DKURBIN not defined");
            cmd.add(new File(rBin).getAbsolutePath());
        }
        // The command holds only the binary path and no extra arguments.
        return cmd;
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        // Environment changes must be made before super starts the process, or they do not reach
        // it.
        setRPath(pb, userCodePaths);
        pb.environment().put("DKU_CURRENT_APISERVICE", ctx.getServiceId());
        pb.environment().put("DKU_CURRENT_APISERVICE_GENERATION", ctx.getGenerationId());
        return super.createAndStartProcess(pb);
    }

    private void setRPath(ProcessBuilder pb, List<String> paths) {
        String rPath = System.getenv("DKU_SOURCE_LIB_R_PATH");
        if (rPath == null) {
            rPath = "";
        }
        StringBuilder rPathBuilder = new StringBuilder(rPath);
        for (String s:paths) {
            if (!StringUtils.isBlank(s)) {
                // Entries are joined with a literal colon regardless of platform, and blank
                // entries are skipped.
                rPathBuilder.append(":").append(s);
            }
        }

        rPath = rPathBuilder.toString();
        // Leading colons are removed; for example, with the variable unset and paths ["/x", "/y"]
        // the builder holds ":/x:/y", which becomes "/x:/y".
        while (rPath.startsWith(":")) {
            rPath = rPath.substring(1);
        }
        // If only blanks remain, the variable is not set in the builder.
        if (!StringUtils.isBlank(rPath)) {
            pb.environment().put("DKU_SOURCE_LIB_R_PATH", rPath);
        }

    }

    private static final Logger logger = Logger.getLogger("dku.apinode.kernels.r");
}

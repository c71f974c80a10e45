/*
 * Boots the API node server: it checks the required environment variables, builds a Spring web
 * context from a fixed list of service and controller classes, applies runtime settings read from
 * that context, starts metric reporters, then serves every HTTP path through one Spring
 * DispatcherServlet on the port named by DKU_APIMAIN_PORT. When DKU_APINODE_LOCAL_METRICS_PORT is
 * set, a second Jetty server on the loopback address serves MetricsServlet. The context must be
 * refreshed before main reads beans through the static SpringUtils.getBean, so createAppContext
 * runs before any setting is applied. Any exception during startup is written as JSON to
 * error.json in the home directory, and the process exits with status 1.
 */
package com.daltetra.lambda;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.MockableSystem;
import com.daltetra.dip.analysis.ml.hf.HuggingFaceClientFactory;
import com.daltetra.dip.analysis.ml.hf.ModelCacheDataProvider;
import com.daltetra.dip.analysis.ml.hf.ModelCacheDownloadService;
import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.connections.SQLBaseConnectionService;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.license.LocalOnlyBackendLicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.reports.NoopReflectedEventsService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.NoopAuditTrailBufferService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.impersonation.NoopImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.model.NoopCredentialsService;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.SingleTicketService;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditedCallAspect;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.lambda.admin.AuthAdminController;
import com.daltetra.lambda.admin.CodeEnvsAdminController;
import com.daltetra.lambda.admin.InternalApiKeyPrivilegedIntercomController;
import com.daltetra.lambda.admin.IsAliveController;
import com.daltetra.lambda.admin.ModelCacheAdminController;
import com.daltetra.lambda.admin.MonitoringController;
import com.daltetra.lambda.admin.ServerSettingsAdminController;
import com.daltetra.lambda.admin.ServicesAdminController;
import com.daltetra.lambda.auth.AdminAuthCRUDService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.codeenvs.CodeEnvsService;
import com.daltetra.lambda.controllers.FullyManagedEndpointsController;
import com.daltetra.lambda.controllers.FunctionEndpointsController;
import com.daltetra.lambda.controllers.LLMEndpointsController;
import com.daltetra.lambda.controllers.LookupEndpointsController;
import com.daltetra.lambda.controllers.ModelCacheLambdaIntercomController;
import com.daltetra.lambda.controllers.OpenAPIController;
import com.daltetra.lambda.controllers.PingController;
import com.daltetra.lambda.controllers.PredictionEndpointsController;
import com.daltetra.lambda.controllers.SQLEndpointsController;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;
import com.daltetra.lambda.endpoints.EndpointFactory;
import com.daltetra.lambda.endpoints.pool.SharedLLMPipelinePoolsCache;
import com.daltetra.lambda.misc.LambdaAuditTrailSettingsProvider;
import com.daltetra.lambda.misc.LambdaConnectionsDAO;
import com.daltetra.lambda.misc.LambdaVariablesService;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.monitoring.MonitoringService;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.LambdaAuditTrailTargetFactory;
import com.daltetra.lambda.services.LambdaComputeResourceUsageReportingService;
import com.daltetra.lambda.services.LambdaOpenAPIService;
import com.daltetra.lambda.services.ServicesService;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;

/** API node server main */
public class LambdaServerMain {
    static {
        System.setProperty("DIP_HOME", MockableSystem.getenv("DIP_HOME"));
    }
    private static Logger logger = Logger.getLogger("dku");

    /**
     * Spring configuration that switches on AspectJ auto-proxying, so the tracing and auditing
     * aspect beans declared here wrap calls on the registered controllers. The resolver bean is
     * named multipartResolver by its method name, which is the bean name a Spring
     * DispatcherServlet looks up to handle multipart uploads.
     */
    @Configuration
    @EnableAspectJAutoProxy
    public static class ControllersProxySupport {
        @Bean
        public LambdaCallTracingAspect tracer() {
            return new LambdaCallTracingAspect();
        }
        @Bean
        public AuditedCallAspect auditer() {
            return new AuditedCallAspect();
        }
        @Bean
        public CommonsMultipartResolver multipartResolver() {
            CommonsMultipartResolver resolver = new CommonsMultipartResolver();
            resolver.setDefaultEncoding("utf-8");
            return resolver;
        }
    }

    /**
     * Registers every component class, then refreshes the context, which creates and wires all
     * non-lazy singletons. A class added to this list after the refresh call would not be picked
     * up without another refresh.
     */
    @VisibleForTesting
    static AnnotationConfigWebApplicationContext createAppContext() {
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();

        // SpringUtils is registered first. Its static getBean is what main and the reporter
        // helpers use to reach the beans built here.
        appContext.register(SpringUtils.class);

        appContext.register(ControllersProxySupport.class);
        appContext.register(StdLambdaContext.class);
        appContext.register(EndpointFactory.class);
        appContext.register(ServicesService.class);
        appContext.register(CodeEnvsService.class);

        // Need to register all auth services

        appContext.register(AdminAuthCRUDService.class);
        appContext.register(SharedSecretAuthService.class);
        appContext.register(JwtVerificationService.class);
        appContext.register(AuthVerificationService.class);
        appContext.register(ApiNodeAuthVerificationService.class);

        appContext.register(NoopAuditTrailBufferService.class);
        appContext.register(AuditTrailService.class);

        appContext.register(NoopCredentialsService.class);
        appContext.register(RegularPasswordEncryptionService.class);

        appContext.register(DKUTransactionService.class);

        // Prediction
        appContext.register(LLMEndpointsController.class);
        appContext.register(LambdaVariablesService.class);
        appContext.register(LambdaConnectionsDAO.class);
        appContext.register(DataLoadManager.class);

        // Endpoints
        appContext.register(PredictionEndpointsController.class);
        appContext.register(FunctionEndpointsController.class);
        appContext.register(SQLEndpointsController.class);
        appContext.register(LookupEndpointsController.class);
        appContext.register(FullyManagedEndpointsController.class);
        appContext.register(OpenAPIController.class);

        // ADMIN endpoints
        appContext.register(AuthAdminController.class);
        appContext.register(InternalApiKeyPrivilegedIntercomController.class);
        appContext.register(ServicesAdminController.class);
        appContext.register(CodeEnvsAdminController.class);
        appContext.register(ServerSettingsAdminController.class);
        appContext.register(ModelCacheAdminController.class);
        appContext.register(MonitoringController.class);

        // Standard endpoints
        appContext.register(PingController.class);
        appContext.register(IsAliveController.class);

        /* Admin helpers */
        appContext.register(AliveService.class);
        appContext.register(LambdaCodeEnvSettingsProvider.class);
        appContext.register(LambdaAuditTrailSettingsProvider.class);
        appContext.register(LambdaOpenAPIService.class);
        appContext.register(LocalOnlyBackendLicenseStatusService.class);
        appContext.register(MonitoringService.class);
        appContext.register(ActivityMonitoringService.class);
        appContext.register(LambdaAuditTrailTargetFactory.class);
        appContext.register(LambdaComputeResourceUsageReportingService.class);

        // Workers
        appContext.register(LambdaWorkerService.class);

        appContext.register(AutomationNodeCodeEnvsAccessService.class);
        appContext.register(DesignNodeCodeEnvsAccessService.class);
        appContext.register(CodeEnvResolutionService.class);

        appContext.register(LambdaIntercomApiSecretAuthService.class);

        appContext.register(HuggingFaceClientFactory.class);
        appContext.register(ModelCacheDataProvider.class);
        appContext.register(ModelCacheService.class);
        appContext.register(ModelCacheDownloadService.class);
        appContext.register(NoopReflectedEventsService.class);

        appContext.register(ModelCacheLambdaIntercomController.class);

        appContext.register(SingleTicketService.class);
        appContext.register(NoopImpersonationResolverService.class);
        appContext.register(InsecureProcessesLaunchService.class);

        appContext.register(SQLBaseConnectionService.class);

        // Pools
        appContext.register(SharedLLMPipelinePoolsCache.class);

        // Refresh is the step where bean creation happens, so missing dependencies or failing
        // constructors surface here as exceptions. They reach the catch block in main.
        appContext.refresh();
        // This post-processor is added after the refresh. It therefore only processes beans the
        // factory creates from this point on, not the singletons already built by the refresh.
        appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());
        return appContext;
    }

    @SuppressWarnings("resource")
    public static void main(String[] args) throws Exception {
        // Configuration, logging and process type are set before anything else, so all later log
        // output and DKUApp lookups use the API main process settings.
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.APIMAIN);
        DKUApp.setProcessType(MainLoggingConfigurator.ProcessType.APIMAIN);
        // Start timestamp used to report how long service creation took.
        final long init = System.currentTimeMillis();

        // Stays null until the home directory has been validated. The catch block writes to
        // whatever this holds at failure time.
        File errFile = null;

        try {
            Logger.getLogger("org.eclipse.jetty.webapp.WebAppClassLoader").setLevel(Level.INFO);
             // Check
            if (System.getenv("DKU_APIMAIN_PORT") == null) {
                throw new IllegalArgumentException("Missing DKU_APIMAIN_PORT environment variable");
            }
            if (System.getenv("DKU_LAMBDA_HOME") == null) {
                throw new IllegalArgumentException("Missing DKU_LAMBDA_HOME environment variable");
            }
            File homeDir = new File(System.getenv("DKU_LAMBDA_HOME"));
            if (!homeDir.isDirectory()) {
                // A path that is missing or is a regular file both fail isDirectory, so both abort
                // startup here.
                throw new IllegalAccessException("Home dir does not exist: " + homeDir.getAbsolutePath());
            }

            // Any error.json left from an earlier run is removed first, so one found after this
            // run can only describe this run's failure. If deletion fails, startup continues with
            // just a log line.
            errFile = new File(homeDir, "error.json");
            if (errFile.exists()) {
                if (!errFile.delete()) {
                    logger.error("Can't delete pre-existing error file: " + errFile.getAbsolutePath());
                }
            }

            // This check comes after errFile is set, so a missing DKUINSTALLDIR is recorded in
            // error.json.
            if (System.getenv("DKUINSTALLDIR") == null) {
                throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
            }

            MainLoggingConfigurator.configureLimits();

            // Print hello
            MainUtils.printLambdaHello();

            // Start
            BuiltinsLoader.load();
            // Static initialisation of these classes is forced up front, before the Spring context
            // is built.
            DKUtils.forceInit(FormatParams.class);
            ScriptStep.loadClass();
            DKUtils.forceInit(LambdaEndpointConfig.class);

            AnnotationConfigWebApplicationContext appContext = createAppContext();
            // Used both for the services-ready log line and as the base for the server-started
            // duration.
            long servicesReady = System.currentTimeMillis();
            logger.info("Services ready after " + (servicesReady - init) + "ms");

            // Check
            SpringUtils.getBean(StdLambdaContext.class).checkMayRun();

            //Hide stack traces and logtails in error replies
            if (DKUApp.getParams().getBoolParam("dku.hide_stacks_and_logtails_in_error_replies", false)) {
                logger.info("Configuring hiding stack traces and log tails in error replies");
                DKUApp.setSecurityFlags(false, true, true, false, false);
            } else {
                logger.info("Configuring NOT hiding stack traces and log tails in error replies");
            }

            // Log query calls
            LambdaServerConfig.AuditLog logConfig = SpringUtils.getBean(StdLambdaContext.class).getAuditConfig();
            // The switch is static on LambdaCallTracingAspect, so it affects tracing for the whole
            // process.
            if (!logConfig.logQueryCalls) {
                LambdaCallTracingAspect.setIgnoredQueryCalls();
            }

            NoopImpersonationResolverService resolver = SpringUtils.getBean(NoopImpersonationResolverService.class);

            LambdaServerConfig serverConfig = SpringUtils.getBean(StdLambdaContext.class).getConfig();

            // Developer settings are optional. When they name a Unix user, the impersonation
            // resolver is configured with that user as its target.
            if (null != serverConfig.devLambdaServerSettings) {
                DKUtils.forceInit(ResolvedCoreParams.class);
                if (null != serverConfig.devLambdaServerSettings.unixUser) {
                    resolver.setSettings(true, new UserImpersonationTarget(serverConfig.devLambdaServerSettings.unixUser, null));
                }
            }

            // The hashing mode comes from the server config and is set before the HTTP server
            // accepts any request.
            ApiKeyUtils.setUseHashedApiKeys(serverConfig.hashApiKeys);

            // JVM metrics are registered in the shared DSSMetrics registry. The JMX, Graphite and
            // local metrics outputs all read from that registry.
            DSSMetrics.registerJVMMetrics();
            DSSMetrics.startJMXReporter();
            startGraphiteReporterIfNeeded();

            startActivityReporterIfNeeded();

            // The shared secret is obtained before the server starts listening.
            SharedSecretUtils.getSharedSecret(true);

            // Continue
            Integer backendPort = Integer.parseInt(System.getenv("DKU_APIMAIN_PORT"));
            logger.info("Starting on port " + backendPort);
            // Jetty's Server(int) creates its own connector. The setConnectors call below replaces
            // it with one built from JettyUtils' HTTP configuration.
            Server server = new Server(backendPort);

            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
            ServerConnector connector = new ServerConnector(server, http);
            connector.setPort(backendPort);
            connector.setIdleTimeout(-1);
            server.setConnectors(new ServerConnector[] { connector });
            ServletContextHandler sch = new ServletContextHandler();
            //For form upload
            sch.setMaxFormContentSize(100000000);
            sch.setContextPath("/");
            logger.info("Creating the dispatcher servlet");
            // The DispatcherServlet is given the context that is already refreshed and maps every
            // path under root, so all requests are routed to the registered controllers.
            sch.addServlet(new ServletHolder(new DispatcherServlet(appContext)), "/*");
            server.setHandler(sch);
            logger.info("Loaded the servlet");

            // Launch
            server.start();
            long serverStarted = System.currentTimeMillis();
            logger.info("Server started after " + (serverStarted - servicesReady) + "ms");

            // The metrics server is optional and only starts when this variable holds a non-blank
            // value.
            String localMetricsPort = System.getenv("DKU_APINODE_LOCAL_METRICS_PORT");
            if (StringUtils.isNotBlank(localMetricsPort)) {
                int metricsPort = Integer.parseInt(localMetricsPort);
                logger.info("Starting local metrics server on port " + metricsPort);

                // The address given here does not decide where it listens, because setConnectors
                // below replaces the default connector with one bound to the loopback host.
                Server metricsServer = new Server(InetSocketAddress.createUnresolved("127.0.0.1", metricsPort));

                HttpConfiguration metricsHttpConfig = JettyUtils.createHttpConfiguration();
                HttpConnectionFactory metricsHttp = new HttpConnectionFactory(metricsHttpConfig);
                ServerConnector metricsConnector = new ServerConnector(metricsServer, metricsHttp);
                // Only listen on the loopback interface
                metricsConnector.setHost("127.0.0.1");
                metricsConnector.setPort(metricsPort);
                metricsConnector.setIdleTimeout(-1);
                metricsServer.setConnectors(new ServerConnector[] { metricsConnector });

                ServletContextHandler metricsSch = new ServletContextHandler();
                metricsSch.setMaxFormContentSize(100000000);
                metricsSch.setContextPath("/");
                // Every path on this server goes to MetricsServlet, which picks its response from
                // the path itself.
                metricsSch.addServlet(new ServletHolder(new MetricsServlet()), "/*");

                metricsServer.setHandler(metricsSch);
                // This runs after the main server has started, so a bad metrics port value still
                // reaches the catch block and exits the process with status 1.
                metricsServer.start();
            }

            // Blocks the main thread until the main server stops. The metrics server keeps running
            // on its own threads meanwhile.
            server.join();
        } catch (Exception e) {
            logger.error("Server start failed", e);
            // A failure to write the error file is only logged, and the process still exits with
            // status 1.
            try {
                JSON.prettyToFile(new SerializedError(e, true), errFile);
            } catch (Throwable twoBad) {
                logger.error("Can't serialize error", twoBad);
            }
            System.exit(1);
        }
    }

    /**
     * Does nothing unless a Carbon server URL is configured. Metric names take the form
     * P.A.apinodeserver, where P is what getPrefix returns and A is
     * DKU_GRAPHITE_ADDITIONAL_PREFIX, or P.apinodeserver when that variable is absent. For
     * example, with P as x and A as y, metrics go under x.y.apinodeserver. Rates are converted to
     * per second and durations to milliseconds, every metric passes the filter, and one report is
     * sent each graphiteCarbonIntervalMinutes minutes.
     */
    private static void startGraphiteReporterIfNeeded() throws IOException {
        LambdaServerConfig lsc = SpringUtils.getBean(StdLambdaContext.class).getConfig();
        if (!StringUtils.isBlank(lsc.graphiteCarbonServerURL)) {
            String graphitePrefix = GraphiteReportingService.getPrefix(lsc.graphiteCarbonPrefix);

            if (System.getenv("DKU_GRAPHITE_ADDITIONAL_PREFIX") != null) {
                graphitePrefix = graphitePrefix + "." + System.getenv("DKU_GRAPHITE_ADDITIONAL_PREFIX");
            }

            Pair<String, Integer> hostPort = GraphiteReportingService.getUrl(lsc.graphiteCarbonServerURL);
            final Graphite graphite = new Graphite(hostPort.first, hostPort.second);
            final GraphiteReporter reporter = GraphiteReporter.forRegistry(DSSMetrics.registry())
                    .prefixedWith(graphitePrefix + ".apinodeserver").convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS).filter(MetricFilter.ALL).build(graphite);
            // The reporter is not stored anywhere; once started, it keeps reporting on its own
            // scheduled executor.
            reporter.start(lsc.graphiteCarbonIntervalMinutes, TimeUnit.MINUTES);
        }
    }

    /**
     * Delegates to the activity monitoring bean, which decides whether anything gets scheduled.
     */
    private static void startActivityReporterIfNeeded() throws IOException {
        ActivityMonitoringService activityMonitoringService = SpringUtils.getBean(ActivityMonitoringService.class);
        activityMonitoringService.scheduleSendActivityIfNeeded(1);
    }
}

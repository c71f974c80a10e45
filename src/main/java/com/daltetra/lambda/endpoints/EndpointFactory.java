/*
 * Maps an endpoint config's type to the handler class that serves it, casting the config to the
 * subclass that handler takes. Handlers come back constructed but not initialised. The context
 * argument is not passed to them here; LambdaEndpointHandler.init receives it later.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.custompredict.CustomPythonPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.custompredict.CustomRPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.endpoints.predict.PredictionEndpointHandler;
import com.daltetra.lambda.endpoints.prompt.PromptEndpointHandler;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.rfunction.RFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PromptEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;

import java.io.IOException;
import java.sql.SQLException;

public class EndpointFactory implements IEndpointFactory {
    public EndpointFactory() {
    }

    @Override
    public LambdaEndpointHandler<?> build(LambdaEndpointConfig conf, ServiceGenContext context)
            throws IOException, SQLException, DKUSecurityException {
        // Each cast assumes conf's runtime class matches its type; a mismatch throws
        // ClassCastException here.
        switch (conf.type) {
        // The four standard model types share one handler, which takes a PredictionEndpointConfig
        // for all of them.
        case STD_PREDICTION:
        case STD_CAUSAL_PREDICTION:
        case STD_FORECAST:
        case STD_CLUSTERING:
            return new PredictionEndpointHandler((PredictionEndpointConfig) conf);
        // CUSTOM_PREDICTION is the Python variant; the R variant has its own type and config
        // class.
        case CUSTOM_PREDICTION:
            return new CustomPythonPredictionEndpointHandler((CustomPythonPredictionEndpointConfig) conf);
        case CUSTOM_R_PREDICTION:
            return new CustomRPredictionEndpointHandler((CustomRPredictionEndpointConfig) conf);
        case R_FUNCTION:
            return new RFunctionEndpointHandler((RFunctionEndpointConfig) conf);
        case PY_FUNCTION:
            return new PyFunctionEndpointHandler((PyFunctionEndpointConfig) conf);
        case SQL_QUERY:
            return new SQLQueryEndpointHandler((SQLQueryEndpointConfig) conf);
        case DATASETS_LOOKUP:
            return new DatasetsLookupEndpointHandler((DatasetsLookupEndpointConfig) conf);
        case LLM_PROMPT:
            return new PromptEndpointHandler((PromptEndpointConfig) conf);
        }
        // Reached when the type matches none of the cases.
        throw new Error("unimplemneted");
    }
}

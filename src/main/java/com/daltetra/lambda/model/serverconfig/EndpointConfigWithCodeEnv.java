package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;

/** An endpoint whose code runs in a code env chosen in its config. */
public interface EndpointConfigWithCodeEnv {
    /** The code env the endpoint was designed with, or null when it uses none. */
    UsedCodeEnvRef getCodeEnvRef();
}

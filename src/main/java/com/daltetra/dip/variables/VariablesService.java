package com.daltetra.dip.variables;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;

/** Gives the variables that apply globally, to a project, to a user or to a connection. */
public abstract class VariablesService {
    public abstract VariablesContext getGlobalContext();

    public abstract VariablesContext getGlobalContextAndUserLogin(AuthCtx authCtx);

    public abstract VariablesContext getContext(String projectKey);

    public abstract VariablesContext getContextAndUserLogin(String projectKey, AuthCtx authCtx);

    public abstract VariablesContext getForConnection(DSSConnection connection, AuthCtx authCtx);

    public abstract VariablesContext getForConnectionAndProject(DSSConnection connection, AuthCtx authCtx, String projectKey);

    public abstract VariablesContext getForEverything(DSSConnection connection, AuthCtx authCtx, String projectKey);
}

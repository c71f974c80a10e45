/*
 * Replaces the parent's variable resolution with one that ignores project key, connection and
 * auth. Every getter returns a new HierarchicalVariablesContext built with no arguments, either
 * through getGlobalContext or through getContext. addFile appends to additionalFiles and keeps
 * duplicates, and clearAll empties that list.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lambda specific behavior for variables.
 */
public class LambdaVariablesService extends VariablesService {

    public void clearAll() {
        additionalFiles.clear();
    }

    public void addFile(File file) {
        additionalFiles.add(file);
    }

    private List<File> additionalFiles = new ArrayList<>();

    public VariablesContext getGlobalContext() {
        try {
            return new HierarchicalVariablesContext();
        } catch (Exception e) {
            // Any failure while building the context, checked or not, is rethrown unchecked, so
            // callers need no throws clause.
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    public VariablesContext getGlobalContextAndUserLogin(AuthCtx authCtx) {
        return getGlobalContext();
    }

    /**
     * projectKey is not used, so each project gets the same kind of fresh context as the global
     * one.
     */
    public VariablesContext getContext(String projectKey) {
        try {
            return new HierarchicalVariablesContext();
        } catch (Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    public VariablesContext getContextAndUserLogin(String projectKey, AuthCtx authCtx) {
        return getContext(projectKey);
    }

    public VariablesContext getForConnection(DSSConnection connection, AuthCtx authCtx) {
        return getGlobalContext();
    }

    public VariablesContext getForConnectionAndProject(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        return getContext(projectKey);
    }

    public VariablesContext getForEverything(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        return getContext(projectKey);
    }
}

/*
 * Resolves the folders of a code env from its name, language, version and the node type. On a
 * design node each env has a single folder and the version is ignored. On an automation node each
 * version has its own folder, and a null version gives the env's own folder. Any other node type
 * makes every method throw a CodedIOException. A caller usually gets the version from
 * getEnvVersionToUseForContainerImageLookup and passes it on to the dir getters.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;

/**
 * Where the code envs of the node hosting a dev server are: each env (or version) folder holds
 * env/ (the built env), desc/ and resources/.
 */
public class CodeEnvResolutionService {

    /**
     * This is the error code attached to the unsupported-node-type exception; getCode is the
     * constant's name, and fixability points to the admin settings.
     */
    private enum Codes implements InfoMessage.MessageCode {
        ERR_CODEENV_UNSUPPORTED_NODE_TYPE("Code envs of this node type cannot be used");

        private final String title;

        Codes(String title) {
            this.title = title;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC;
        }
    }

    /** The version to use (the latest on an automation node); null on a design node, whose envs have one version. */
    public static String getEnvVersionToUseForContainerImageLookup(String envName, EnvLang envLang, String projectKey, DSSNodeType nodeType) throws CodedIOException {
        // Switching on an enum throws a NullPointerException when nodeType is null, before any
        // case is tried.
        switch (nodeType) {
            case DESIGN:
                return null;
            case AUTOMATION:
                // The result is null when the env has no v<N> folder; passed on as the version,
                // that null makes the dir getters use the env folder itself.
                return SpringUtils.getBean(AutomationNodeCodeEnvsAccessService.class).getLatestVersion(envName, envLang);
            default:
                throw unsupported(nodeType);
        }
    }

    public static File getActualEnvDir(String envName, EnvLang envLang, String version, DSSNodeType nodeType) throws CodedIOException {
        // All three getters resolve the same root, so env/, desc/ and resources/ are always
        // siblings for a given name, version and node type.
        return new File(getEnvRoot(envName, envLang, version, nodeType), "env");
    }

    public static File getEnvDescDir(String envName, EnvLang envLang, String version, DSSNodeType nodeType) throws CodedIOException {
        return new File(getEnvRoot(envName, envLang, version, nodeType), "desc");
    }

    public static File getEnvResourcesDir(String envName, EnvLang envLang, String version, DSSNodeType nodeType) throws CodedIOException {
        return new File(getEnvRoot(envName, envLang, version, nodeType), "resources");
    }

    private static File getEnvRoot(String envName, EnvLang envLang, String version, DSSNodeType nodeType) throws CodedIOException {
        switch (nodeType) {
            case DESIGN:
                // The version argument is not used on a design node.
                return SpringUtils.getBean(DesignNodeCodeEnvsAccessService.class).getEnvDir(envName, envLang);
            case AUTOMATION:
                return SpringUtils.getBean(AutomationNodeCodeEnvsAccessService.class).getEnvDir(envName, envLang, version);
            default:
                throw unsupported(nodeType);
        }
    }

    /**
     * It returns the exception instead of throwing it, so each switch can write "throw
     * unsupported(...)" and needs no return after the switch.
     */
    private static CodedIOException unsupported(DSSNodeType nodeType) {
        return new CodedIOException(Codes.ERR_CODEENV_UNSUPPORTED_NODE_TYPE, "Cannot use the code envs of a " + nodeType + " node");
    }
}

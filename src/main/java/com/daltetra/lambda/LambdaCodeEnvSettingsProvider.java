/*
 * Chooses a code env's extra settings: if the env inherits global settings, returns
 * codeEnvsSettings from the API node's config in LambdaContext; otherwise returns the env's own
 * settings.
 */
package com.daltetra.lambda;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSettingsProvider;
import com.daltetra.dip.dao.GeneralSettingsDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class LambdaCodeEnvSettingsProvider implements CodeEnvSettingsProvider {

    @Autowired
    private LambdaContext lmContext;

    @Override
    public GeneralSettingsDAO.AbstractCodeEnvExtraSettings getCodeEnvSettings(CodeEnvModel.AbstractEnvDesc envDesc) {
        if (envDesc.envSettings.inheritGlobalSettings) {
            try {
                return lmContext.getConfig().codeEnvsSettings;
            } catch (IOException e) {
                // A failure to read the config is rethrown unchecked, because the interface method
                // declares no IOException.
                throw new RuntimeException("Failed to retrieve global code env settings", e);
            }
        }
        return envDesc.envSettings;
    }
}

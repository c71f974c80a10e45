package com.daltetra.dip.code;

import com.daltetra.dip.dao.GeneralSettingsDAO;

/** The settings a code env is built with: its own, or the node's. */
public interface CodeEnvSettingsProvider {
    /**
     * Gives the settings to build the env of that desc with.
     */
    GeneralSettingsDAO.AbstractCodeEnvExtraSettings getCodeEnvSettings(CodeEnvModel.AbstractEnvDesc envDesc);
}

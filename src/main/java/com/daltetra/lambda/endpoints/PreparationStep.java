package com.daltetra.lambda.endpoints;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the preparation script of a model folder, script.json ({"steps": [...]}, see ScriptStep
 * for the step kinds), to the rows of a query before the model scores them. Without the file there
 * is nothing to do. The supported steps need neither the service's meanings nor its variables.
 */
public class PreparationStep {
    /**
     * Shape of script.json; steps starts empty rather than null.
     */
    static class Script {
        List<ScriptStep> steps = new ArrayList<>();
    }

    private final File scriptFile;
    private List<ScriptStep> steps = new ArrayList<>();

    /**
     * userDefinedMeanings and variablesContext are neither stored nor read.
     */
    public PreparationStep(File modelFolder, JsonElement userDefinedMeanings, VariablesContext variablesContext) {
        this.scriptFile = new File(modelFolder, "script.json");
    }

    /**
     * Run before process; until then, and when script.json is missing, steps is empty and process
     * leaves the table as it was.
     */
    public void init() throws IOException {
        if (scriptFile.isFile()) {
            steps = JSON.parseFile(scriptFile, Script.class).steps;
        }
    }

    /** Applies the steps in place: deleted rows stay in the table, marked as deleted. */
    public void process(MemTable table) {
        // Steps run in file order, each on the table as the one before left it.
        for (ScriptStep step : steps) {
            step.apply(table);
        }
    }
}

package com.daltetra.dip.variables;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Variables in levels, from the most general to the most specific: a variable of a later level
 * overrides the one of the same name of an earlier level. As JSON: {"levels": [{"name": value}, ...]}.
 */
public class HierarchicalVariablesContext implements VariablesContext {
    public List<JsonObject> levels = new ArrayList<>();

    @Override
    public JsonObject getVariables() {
        JsonObject ret = new JsonObject();
        for (JsonObject level : levels) {
            if (level != null) {
                for (Map.Entry<String, JsonElement> e : level.entrySet()) {
                    ret.add(e.getKey(), e.getValue());
                }
            }
        }
        return ret;
    }
}

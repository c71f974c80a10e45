/*
 * Turns the rows of a Snowpark request into pairs of row index and feature object, checking the
 * shape of each row. It then wraps each feature object in a single-row prediction query that keeps
 * its index, so that replies can be matched back to rows.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the Snowpark predict route (a Snowflake external function request): each row of data is
 * [rowIndex, {features}].
 */
public class SnowparkQuery {
    public List<JsonArray> data;

    /**
     * Calls toItems first, so a malformed row throws before any query is returned; only features
     * is set, and the other query fields stay null.
     */
    public List<Pair<Integer, SinglePredictionQuery>> toSinglePredictionQueries() {
        List<Pair<Integer, SinglePredictionQuery>> ret = new ArrayList<>();
        for (Pair<Integer, JsonObject> item : toItems()) {
            SinglePredictionQuery query = new SinglePredictionQuery();
            query.features = item.second;
            ret.add(new Pair<>(item.first, query));
        }
        return ret;
    }

    public List<Pair<Integer, JsonObject>> toItems() {
        List<Pair<Integer, JsonObject>> ret = new ArrayList<>();
        // A missing data list gives an empty result, not an error.
        if (data == null) {
            return ret;
        }
        for (int i = 0; i < data.size(); i++) {
            JsonArray row = data.get(i);
            // Rows longer than two elements pass, and any elements after the features are ignored.
            if (row == null || row.size() < 2) {
                throw ErrorContext.iaef("Row %d of 'data' must be [rowIndex, {features}]", i);
            }
            JsonElement index = row.get(0);
            JsonElement item = row.get(1);
            // A fractional number such as 3.7 passes this check, and getAsInt then truncates it to
            // 3.
            if (!index.isJsonPrimitive() || !index.getAsJsonPrimitive().isNumber()) {
                throw ErrorContext.iaef("Row %d of 'data' must start with the row index", i);
            }
            if (!item.isJsonObject()) {
                throw ErrorContext.iaef("Row %d of 'data' must hold a JSON object after the row index", i);
            }
            ret.add(new Pair<>(index.getAsInt(), item.getAsJsonObject()));
        }
        return ret;
    }
}

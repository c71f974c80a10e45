package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the Snowpark predict route (a Snowflake external function response): each row of data
 * is [rowIndex, reply of that row].
 */
public class SnowparkResponse {
    public List<JsonArray> data = new ArrayList<>();

    /**
     * One [index, reply] row per pair, in list order; an empty list gives empty data.
     */
    public static <T> SnowparkResponse fromResponses(List<Pair<Integer, T>> responses) {
        SnowparkResponse ret = new SnowparkResponse();
        for (Pair<Integer, T> response : responses) {
            JsonArray row = new JsonArray();
            row.add(response.first);
            // toJsonTree uses the runtime class of the reply, so the fields of a result subclass
            // are kept.
            row.add(JSON.gson().toJsonTree(response.second));
            ret.data.add(row);
        }
        return ret;
    }
}

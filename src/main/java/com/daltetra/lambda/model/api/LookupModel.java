package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Bodies and reply of the dataset lookup routes. */
public class LookupModel {
    public static class Item {
        /** The lookup keys. */
        public JsonObject data;
        /** Free data of the caller, written to the audit event of the row. */
        public JsonObject context;
    }

    /**
     * The single-row body is one Item, with data and context at top level.
     */
    public static class SingleLookupQuery extends Item {
    }

    public static class MultipleLookupQuery {
        public List<Item> items;
    }

    public static class LookupResponseItem {
        /**
         * When true, ignoreReason tells why, e.g. NO_LOOKUP_MATCH or MISSING_LOOKUP_KEY.
         */
        public boolean ignored;
        public PredictionResponse.IgnoreReason ignoreReason;
        /** The row with the looked-up columns. */
        public JsonObject data;
    }

    /** One result per queried row, in the rows' order. */
    public static class LookupResult {
        /**
         * Starts empty, so a query with no rows gets an empty list, not null.
         */
        public List<LookupResponseItem> results = new ArrayList<>();
        public ResponseElements.Context apiContext;
    }
}

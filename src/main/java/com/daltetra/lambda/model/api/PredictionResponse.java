package com.daltetra.lambda.model.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reply of a prediction endpoint: one result per query row, in the rows' order. */
public class PredictionResponse {
    /**
     * Set together with ignored = true on a row that got no prediction.
     */
    public enum IgnoreReason {
        IGNORED_BY_SCRIPT,
        NO_LOOKUP_MATCH,
        MULTIPLE_LOOKUP_MATCHES,
        MISSING_LOOKUP_KEY,
        IGNORED_BY_MODEL
    }

    /** The result of one row; this base class alone is a row that was not predicted. */
    public static class PredictionResponseItem {
        public boolean ignored;
        public IgnoreReason ignoreReason;
        /** The row's values after enrichment, when the endpoint returns them. */
        public JsonObject postEnrich;
        /** Added to the row's audit event only, never to the reply. */
        public transient JsonObject additionalAuditElements = new JsonObject();
    }

    public static class RegressionResponseItem extends PredictionResponseItem {
        /**
         * Boxed, so that an ignored row leaves it null rather than 0.
         */
        public Double prediction;
        public Map<String, Double> explanations;
    }

    public static class ClassificationResponseItem extends PredictionResponseItem {
        public String prediction;
        public Map<String, Double> probas;
        public Map<String, Double> explanations;
    }

    public static class ObjectDetectionResponseItem extends PredictionResponseItem {
        public JsonElement prediction;
    }

    /** The forecast of one time series. */
    public static class TimeseriesForecastingResponseItem extends PredictionResponseItem {
        /** Values of the time series identifier columns. */
        public JsonObject timeseriesIdentifier;
        public List<String> timestamps;
        public List<Double> forecast;
    }

    public static class CausalPredictionResponseItem extends PredictionResponseItem {
        /** The predicted effect of the treatment. */
        public Double prediction;
        public Double propensity;
    }

    /**
     * Three classes, so the model's prediction keeps its JSON shape: a primitive, an object or an
     * array.
     */
    public static class ArbitraryPrimitiveResponseItem extends PredictionResponseItem {
        public JsonPrimitive prediction;
    }

    public static class ArbitraryObjectResponseItem extends PredictionResponseItem {
        public JsonObject prediction;
    }

    public static class ArbitraryArrayResponseItem extends PredictionResponseItem {
        public JsonArray prediction;
    }

    public static class ClusteringResponseItem extends PredictionResponseItem {
        public String cluster;
    }

    /** Microseconds; a step that did not run stays null. */
    public static class Timing {
        /**
         * Boxed, so that a step that did not run stays null rather than reading as 0.
         */
        public Long preProcessing;
        public Long wait;
        public Long enrich;
        public Long preparation;
        public Long prediction;
        public Long postProcessing;
        public Long predictionPredict;
        public Long predictionExplain;
        public Long functionInternal;
    }

    /**
     * Holds subclass items; Gson writes each element with its runtime class, so the subclass
     * fields reach the reply.
     */
    public List<PredictionResponseItem> results = new ArrayList<>();
    /**
     * Not null on a new reply.
     */
    public Timing timing = new Timing();
    public ResponseElements.Context apiContext;
}

/*
 * Helpers for prediction steps that send rows to a Python scorer and read typed results back.
 * toRecords turns the message's in-memory table into column-oriented JSON, and toResponse rebuilds
 * a per-row result list from an InternalPredictionResponse. Both depend on
 * message.prePredictIgnoreReasons being parallel to the table rows. toRecords drops ignored rows
 * from every column, and toResponse puts a placeholder back at each ignored index, so the results
 * line up with the input order again.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractPythonPredictionStep implements PredictionStep {
    /**
     * Typed result buckets. toResponse concatenates them in a fixed order and hands them out in
     * sequence to the non-ignored rows, so together they must hold at least one item per
     * non-ignored row, in row order.
     */
    public static class InternalPredictionResponse {
        public List<PredictionResponse.RegressionResponseItem> regression = new ArrayList<>();
        public List<PredictionResponse.ClassificationResponseItem> classification = new ArrayList<>();
        public List<PredictionResponse.ObjectDetectionResponseItem> objectDetection = new ArrayList<>();
        public List<PredictionResponse.TimeseriesForecastingResponseItem> timeseriesForecasting = new ArrayList<>();
        public List<PredictionResponse.CausalPredictionResponseItem> causalPrediction = new ArrayList<>();
        public List<PredictionResponse.ArbitraryPrimitiveResponseItem> arbitraryPrimitive = new ArrayList<>();
        public List<PredictionResponse.ArbitraryObjectResponseItem> arbitraryObject = new ArrayList<>();
        public List<PredictionResponse.ArbitraryArrayResponseItem> arbitraryArray = new ArrayList<>();
        public List<PredictionResponse.ClusteringResponseItem> clustering = new ArrayList<>();

        /**
         * execTimeUS is always copied to timing.predictionPredict. explanationsTimeUS is copied
         * only on the non-forecast path, and it is boxed so it can stay null.
         */
        public long execTimeUS;
        public Long explanationsTimeUS;
    }

    public static class PreparedRecords {
        public JsonObject obj;
        /**
         * Counts cells, not rows. For example, 3 columns with 2 kept rows gives 6, and null cells
         * are counted too.
         */
        public int serialized = 0; // nb of cells serialized
        /**
         * Decrypted form of the message's API key, or null when the message carried none.
         */
        public String usedAPIKey = null;
    }

    /**
     * Builds {"records": {column: [one value per kept row]}}, adding "explanations" when the
     * message has them. Every column array has the same length because the same rows are skipped
     * for each column.
     */
    protected PreparedRecords toRecords(PipelineMessage message, Map<String, SchemaColumn> schemaMap, PasswordEncryptionService passwordEncryptionService) {
        PreparedRecords out = new PreparedRecords();
        JsonObject obj = new JsonObject();
        JsonObject columns = new JsonObject();
        int serialized = 0; // nb of cells serialized
        for (MemColumn memCol: message.table.columnsList) {
            JsonArray arr = new JsonArray();
            int rowIdx = 0;
            for (MemRow row: message.table.rows) {
                // rowIdx indexes the ignore list and must be advanced before continue, so the next
                // row checks its own entry. The log line is written once per column for each
                // ignored row.
                if (message.prePredictIgnoreReasons.get(rowIdx) != null) {
                    logger.info("Not serializing row " + rowIdx);
                    rowIdx++;
                    continue;
                }

                // A null schemaMap, or a column missing from it, means no float handling: the raw
                // string is sent.
                SchemaColumn sc = schemaMap == null ? null : schemaMap.get(memCol.getName());
                String v = row.get(memCol);
                if (v == null) {
                    // The cast selects Gson's add(Boolean) overload so that a JSON null is
                    // appended and the column keeps its length.
                    arr.add((Boolean)null);
                } else {
                    // Blank strings skip parsing even in floating-point columns. Parsed numbers
                    // are re-emitted through Double.toString, so "1e3" is sent as "1000.0".
                    if (StringUtils.isNotBlank(v) && sc != null && sc.getType().isFloatingPoint()) {
                        // Normalize floating point values; unparsable ones become null
                        Double d = DKUDoubles.tryParse(v);
                        if (d == null)
                            arr.add((Boolean) null);
                        else
                            arr.add(new JsonPrimitive(d.toString()));
                    } else {
                        arr.add(new JsonPrimitive(v));
                    }
                }

                serialized++;
                rowIdx++;
            }
            columns.add(memCol.getName(), arr);
        }

        obj.add("records", columns);
        if (message.explanations != null) {
            obj.add("explanations", JSON.toJsonObject(message.explanations));
        }

        out.obj = obj;
        out.serialized = serialized;
        if (message.apiKey != null) {
            // The encryption service is used only when a key is present.
            out.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(message.apiKey.key);
        }
        return out;
    }

    /**
     * Merges typed results into one list aligned with the original rows and copies the timings.
     */
    protected PredictionResponse toResponse(PipelineMessage message, InternalPredictionResponse iret) {
        PredictionResponse ret = new PredictionResponse();

        // A non-empty forecasting list is returned as it is. It skips the merge, the ignore-state
        // restore and the explanation timing.
        if (!iret.timeseriesForecasting.isEmpty()) {
            ret.results.addAll(iret.timeseriesForecasting);
        } else {
            // Merge all possible results
            List<PredictionResponse.PredictionResponseItem> resultItems = new ArrayList<>();
            // The concatenation order decides which bucket's items are consumed first by the index
            // walk below.
            resultItems.addAll(iret.regression);
            resultItems.addAll(iret.classification);
            resultItems.addAll(iret.objectDetection);
            resultItems.addAll(iret.arbitraryPrimitive);
            resultItems.addAll(iret.arbitraryObject);
            resultItems.addAll(iret.arbitraryArray);
            resultItems.addAll(iret.clustering);
            resultItems.addAll(iret.causalPrediction);

            // restore `ignored` states from the original input message.
            int idxInResultItems = 0;
            // Example: reasons [null, R, null] with merged items [A, B] gives [A, ignored(R), B].
            // With fewer merged items than non-ignored rows, resultItems.get throws.
            for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
                if (message.prePredictIgnoreReasons.get(i) != null) {
                    PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                    item.ignored = true;
                    item.ignoreReason = message.prePredictIgnoreReasons.get(i);
                    ret.results.add(item);
                } else {
                    ret.results.add(resultItems.get(idxInResultItems));
                    idxInResultItems++;
                }
            }

            ret.timing.predictionExplain = iret.explanationsTimeUS;
        }
        ret.timing.predictionPredict = iret.execTimeUS;
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}

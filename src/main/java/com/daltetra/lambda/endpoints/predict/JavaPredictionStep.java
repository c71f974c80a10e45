/*
 * Scores requests in-process with a Java predictor loaded from a model folder, so no Python kernel
 * is involved. The constructor reads the folder's pipeline metadata and then builds the Predictor.
 * process then walks the message row by row, in the same order as its pre-prediction ignore
 * reasons. A row with a reason becomes an ignored item. Any other row is turned into an
 * observation from all table columns and scored, so the response holds exactly one item per row.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.scoring.Predictor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaAPICodes;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.util.RawObservation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class JavaPredictionStep implements PredictionStep {
    private final Predictor predictor;

    /**
     * Declares IOException; both the URL conversion and Build.pipelineMeta run before the
     * Predictor is built, so a failure there leaves no step.
     */
    public JavaPredictionStep(File modelFolder) throws IOException {

        URL modelURL = modelFolder.toURI().toURL();
        Build.pipelineMeta(modelURL);
        predictor = new Predictor(modelFolder);
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        // Rejects any request that turns explanations on, before any row is touched; the error
        // code signals that the endpoint cannot serve such requests with this step.
        if (message.explanations != null && Boolean.TRUE.equals(message.explanations.enabled)) {
            throw new CodedException(LambdaAPICodes.ERR_APINODE_ENDPOINT_NOT_COMPATIBLE, "Cannot output individual explanations using Java scoring");
        }

        MemTable table = message.table;
        List<PredictionResponse.PredictionResponseItem> items = new ArrayList<PredictionResponse.PredictionResponseItem>(table.rows.size());

        if (logger.isTraceEnabled()) {
            logger.trace("Creating samples (" + table.nrows() + " created)");
        }
        // Get each column of the schemas
        Iterable<Column> columns = table.columns();

        // Index i addresses both prePredictIgnoreReasons and table.rows, so the two lists must be
        // aligned, with table.rows at least as long as the reasons list.
        for (int i = 0 ; i < message.prePredictIgnoreReasons.size() ; i++) {
            if (message.prePredictIgnoreReasons.get(i) != null) {
                // Item was ignored. Note the reason
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = message.prePredictIgnoreReasons.get(i);
                items.add(item);
            } else {
                // Build the observations
                Row r = table.rows.get(i);
                // A fresh builder is taken for each row, so no values carry over from one row's
                // observation to the next.
                ObservationBuilder.NormalizingCoercingBuilder builder = predictor.getNormalizingCoercingBuilder();
                // Every column is passed, including columns the model may not use; the builder is
                // left to handle names and coerce each value.
                for (Column col : columns) {
                    builder.with(col.getName(), r.get(col));
                }
                RawObservation s = builder.build();
                // Predictor.predict returns the response item directly, so scored items and
                // ignored items share one list in the original row order.
                items.add(predictor.predict(s));
            }
        }

        PredictionResponse resp = new PredictionResponse();
        resp.results = items;

        return resp;
    }

    /**
     * Nothing is released here, because this step starts no process and creates no link or work
     * directory.
     */
    @Override
    public void destroy() {

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.step");

}

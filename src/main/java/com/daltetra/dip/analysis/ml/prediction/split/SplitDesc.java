package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.coremodel.Schema;

/** A model folder's split/split.json: the schema of the data the model was trained on. */
public class SplitDesc {
    /**
     * The columns of the training data, as read from split.json.
     */
    public Schema schema;
}

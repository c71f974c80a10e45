package com.daltetra.dip.scoring;

import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.util.RawObservation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Scores rows in process with the model of a folder's dss_pipeline_model.gz, a gzipped JSON
 * document:
 * <pre>
 * {"features": [{"name": "x", "type": "NUMERIC", "impute": 0.0, "shift": 1.5, "scale": 2.0},
 *               {"name": "c", "type": "CATEGORY", "levels": ["a", "b"]}],
 *  "model": {"kind": "LINEAR" | "LOGISTIC", "classes": ["no", "yes"], "threshold": 0.5,
 *            "intercepts": [0.1], "coefficients": [{"x": 0.7, "c=a": -1.2}]}}
 * </pre>
 * A numeric feature gives one model input: (value, or impute when missing, - shift) / scale. A
 * categorical feature gives one input per level, named "feature=level", 1 when the value is that
 * level and 0 otherwise (also when missing or unknown). The model has one intercept and one map of
 * coefficients (by input name, absent = 0) per output: a LINEAR model has one output, the
 * prediction; a LOGISTIC model has either one output and two classes (binary: the probability of
 * the second class is the sigmoid of the output, and that class is predicted when it reaches the
 * threshold) or one output per class (the probabilities are the softmax of the outputs; the most
 * probable class is predicted, or with two classes, the second one when it reaches the threshold).
 * Immutable once built, so one instance serves concurrent requests.
 */
public class Predictor {
    enum FeatureType {
        NUMERIC,
        CATEGORY
    }

    enum ModelKind {
        LINEAR,
        LOGISTIC
    }

    static class Feature {
        String name;
        FeatureType type;
        double impute;
        double shift;
        double scale = 1;
        List<String> levels = new ArrayList<>();
    }

    static class Model {
        ModelKind kind;
        List<String> classes = new ArrayList<>();
        double threshold = 0.5;
        List<Double> intercepts = new ArrayList<>();
        List<Map<String, Double>> coefficients = new ArrayList<>();
    }

    static class PipelineModel {
        List<Feature> features = new ArrayList<>();
        Model model;
    }

    private final List<Feature> features;
    private final Map<String, Integer> featureIndexes = new HashMap<>();
    private final boolean[] numeric;
    /** Per feature, the position of its first input in the input vector. */
    private final int[] inputOffsets;
    private final int nbInputs;
    private final ModelKind kind;
    private final String[] classes;
    private final double threshold;
    private final double[] intercepts;
    /** weights[output][input] */
    private final double[][] weights;

    public Predictor(File modelFolder) throws IOException {
        PipelineModel pm;
        try (InputStream is = new GZIPInputStream(new FileInputStream(new File(modelFolder, "dss_pipeline_model.gz")))) {
            pm = JSON.parse(is, PipelineModel.class);
        }
        features = pm.features;
        numeric = new boolean[features.size()];
        inputOffsets = new int[features.size()];
        Map<String, Integer> inputIndexes = new HashMap<>();
        int nextInput = 0;
        for (int i = 0; i < features.size(); i++) {
            Feature f = features.get(i);
            featureIndexes.put(f.name, i);
            numeric[i] = f.type == FeatureType.NUMERIC;
            inputOffsets[i] = nextInput;
            if (numeric[i]) {
                inputIndexes.put(f.name, nextInput++);
            } else {
                for (String level : f.levels) {
                    inputIndexes.put(f.name + "=" + level, nextInput++);
                }
            }
        }
        nbInputs = nextInput;

        Model m = pm.model;
        kind = m.kind;
        classes = m.classes.toArray(new String[0]);
        threshold = m.threshold;
        int nbOutputs = m.intercepts.size();
        intercepts = new double[nbOutputs];
        weights = new double[nbOutputs][nbInputs];
        for (int o = 0; o < nbOutputs; o++) {
            intercepts[o] = m.intercepts.get(o);
            for (Map.Entry<String, Double> e : m.coefficients.get(o).entrySet()) {
                weights[o][inputIndexes.get(e.getKey())] = e.getValue();
            }
        }
    }

    public ObservationBuilder.NormalizingCoercingBuilder getNormalizingCoercingBuilder() {
        return new ObservationBuilder.NormalizingCoercingBuilder(featureIndexes, numeric);
    }

    public PredictionResponse.PredictionResponseItem predict(RawObservation obs) {
        double[] inputs = new double[nbInputs];
        for (int i = 0; i < features.size(); i++) {
            Feature f = features.get(i);
            Object v = obs.get(i);
            if (numeric[i]) {
                double d = v == null ? f.impute : (Double) v;
                inputs[inputOffsets[i]] = (d - f.shift) / f.scale;
            } else if (v != null) {
                int level = f.levels.indexOf(v);
                if (level >= 0) {
                    inputs[inputOffsets[i] + level] = 1;
                }
            }
        }
        double[] outputs = new double[intercepts.length];
        for (int o = 0; o < outputs.length; o++) {
            double z = intercepts[o];
            for (int j = 0; j < nbInputs; j++) {
                z += weights[o][j] * inputs[j];
            }
            outputs[o] = z;
        }

        if (kind == ModelKind.LINEAR) {
            PredictionResponse.RegressionResponseItem item = new PredictionResponse.RegressionResponseItem();
            item.prediction = outputs[0];
            return item;
        }
        double[] probas = new double[classes.length];
        if (outputs.length == 1) {
            probas[1] = 1 / (1 + Math.exp(-outputs[0]));
            probas[0] = 1 - probas[1];
        } else {
            double max = Double.NEGATIVE_INFINITY;
            for (double z : outputs) {
                max = Math.max(max, z);
            }
            double sum = 0;
            for (int c = 0; c < probas.length; c++) {
                probas[c] = Math.exp(outputs[c] - max);
                sum += probas[c];
            }
            for (int c = 0; c < probas.length; c++) {
                probas[c] /= sum;
            }
        }
        int predicted = 0;
        if (classes.length == 2) {
            predicted = probas[1] >= threshold ? 1 : 0;
        } else {
            for (int c = 1; c < probas.length; c++) {
                if (probas[c] > probas[predicted]) {
                    predicted = c;
                }
            }
        }
        PredictionResponse.ClassificationResponseItem item = new PredictionResponse.ClassificationResponseItem();
        item.prediction = classes[predicted];
        item.probas = new LinkedHashMap<>();
        for (int c = 0; c < classes.length; c++) {
            item.probas.put(classes[c], probas[c]);
        }
        return item;
    }
}

/*
 * Picks a generation at random, weighted by the mapping's probabilities, unless the query forces
 * one. Unlike the hash-based selector it needs no dispatch key and accepts a null dispatch.
 */
package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class RandomGenerationSelector implements GenerationSelector {
    public RandomGenerationSelector(GenerationsMapping map) {
        double cur = 0;
        for (GenerationsMapping.MappingEntry e : map.getEntries()) {
            cur += e.proba;
            bounds.add(cur);
            gens.add(e.generation);
        }
    }

    private Random random = new Random();

    @Override
    public String select(PredictionQueryDispatch dispatch) {
        if (dispatch != null && !StringUtils.isBlank(dispatch.forcedGeneration)) {
            return dispatch.forcedGeneration;
        }

        // nextDouble is in [0, 1): with bounds [0.3, 1.0], a draw of 0.42 passes the first bound
        // and returns the second generation.
        final double rnd = random.nextDouble();
        for (int i = 0; i < bounds.size(); ++i) {
            if (rnd < bounds.get(i))
                return gens.get(i);
        }
        // Reached only if the draw is not below the final cumulative bound.
        throw new Error("failed to select " + rnd);
    }

    public List<Double> bounds = new ArrayList<>();
    public List<String> gens = new ArrayList<>();
}

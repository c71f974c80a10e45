/*
 * Picks a generation from a query's dispatch key, so repeated queries with the same key get the
 * same generation from a given selector. The constructor turns the mapping's probabilities into
 * cumulative bounds, and select maps the key's hash into [0, 1) and returns the generation of the
 * first bound above it. A forced generation in the query bypasses both the key and the bounds.
 */
package com.daltetra.lambda.dispatch;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HashBasedGenerationSelector implements GenerationSelector {
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger("dku.apinode.dispatch.hash");

    /**
     * Entries with probabilities 0.3 and 0.7 give bounds [0.3, 1.0]; bounds and gens stay
     * index-aligned.
     */
    public HashBasedGenerationSelector(GenerationsMapping map) {
        double cur = 0;
        for (GenerationsMapping.MappingEntry e : map.getEntries()) {
            cur += e.proba;
            bounds.add(cur);
            gens.add(e.generation);
        }
    }

    static final long PRECISION = 10000;

    HashFunction hashFunc = Hashing.goodFastHash(64);

    @Override
    public String select(PredictionQueryDispatch dispatch) {
        if (dispatch != null && !StringUtils.isBlank(dispatch.forcedGeneration)) {
            return dispatch.forcedGeneration;
        }

        if (dispatch == null || StringUtils.isBlank(dispatch.dispatchKey))
            throw ErrorContext.iae("For a HASH_BASED dispatch, the dispatch key is mandatory in queries");

        final long hash = hashFunc.hashString(dispatch.dispatchKey, StandardCharsets.UTF_8).asLong();
        // Keeps the last four decimal digits of the hash's absolute value: digits 2500 give 0.25,
        // which is below 0.3 and picks the first generation.
        final double val = Math.abs(hash) % PRECISION / (double) PRECISION;
        for (int i = 0; i < bounds.size(); ++i) {
            if (val < bounds.get(i))
                return gens.get(i);
        }
        // Reached when val is not below the last cumulative bound.
        throw new Error("failed to select for val=" + val);
    }

    public List<Double> bounds = new ArrayList<>();
    public List<String> gens = new ArrayList<>();
}

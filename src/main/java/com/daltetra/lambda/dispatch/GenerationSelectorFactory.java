/*
 * Validates the mapping, then builds its selector: a single-generation mapping always gets the
 * random selector, and any other mapping gets the hash-based or random selector named by its
 * strategy.
 */
package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

public class GenerationSelectorFactory {

    private GenerationSelectorFactory() {
    }

    public static GenerationSelector build(GenerationsMapping conf) {
        conf.validate();
        if (conf.isSingleGeneration()) {
            return new RandomGenerationSelector(conf);
        }
        switch (conf.strategy) {
        case HASH_BASED:
            return new HashBasedGenerationSelector(conf);
        case RANDOM:
            return new RandomGenerationSelector(conf);
        }
        // Reached when the strategy matches neither case.
        throw new Error("unreachable");
    }

}

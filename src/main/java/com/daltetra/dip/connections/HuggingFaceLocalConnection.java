package com.daltetra.dip.connections;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Models of the HuggingFace hub run locally by a Python kernel (connection type "HuggingFaceLocal").
 * The model files come from the model cache, which downloads them from the hub at hubUrl.
 */
public class HuggingFaceLocalConnection extends AbstractLLMConnection {

    public enum HandlingMode {
        TEXT_GENERATION
    }

    public static class InferenceSettings {
        /** How many queries the kernel generates for at once. */
        public int batchSize = 1;
    }

    public static class ModelCapabilities {
        public boolean supportsImageInputs;
    }

    public static class HFLocalModel extends LLMModel {
        /** The hub repository, e.g. "org/model"; also the key of the model in the model cache. */
        public String huggingFaceId;
        /**
         * The only mode that inferQueryType accepts.
         */
        public HandlingMode handlingMode = HandlingMode.TEXT_GENERATION;
        public InferenceSettings inferenceSettings = new InferenceSettings();

        /**
         * Each call returns a new object, with image inputs off.
         */
        public ModelCapabilities getModelCapabilities() {
            // Text generation takes text only.
            return new ModelCapabilities();
        }
    }

    /** The model hub's address, e.g. "https://huggingface.co"; none by default, so nothing is downloaded unless it is set. */
    public String hubUrl;
    /** Access token of the hub, possibly encrypted. */
    public String hfToken;
    public List<HFLocalModel> models = new ArrayList<>();

    public void ensureDecrypted() {
        // In place, on the copy ConnectionsDAO hands out; a null token stays null.
        if (hfToken != null) {
            hfToken = SpringUtils.getBean(PasswordEncryptionService.class).decryptIfEncrypted(hfToken);
        }
    }

    public EnrichedLLMStructuredRef getLLMModel(LLMStructuredRef ref) {
        // Matches on model.id, not huggingFaceId; the first match wins if ids repeat, and no match
        // fails.
        for (HFLocalModel model : models) {
            if (ref.id.equals(model.id)) {
                return new EnrichedLLMStructuredRef(ref, model);
            }
        }
        throw ErrorContext.iaef("Connection %s has no model %s", ref.connection, ref.id);
    }
}

package com.daltetra.dip.connections;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;

/**
 * A remote LLM API of the chat-completion kind (connection type "ChatCompletion"): queries are
 * POSTed to baseUrl + "/chat/completions" (baseUrl includes the version, e.g.
 * "https://api.example.com/v1"), with the key as a bearer token.
 */
public class ChatCompletionConnection extends AbstractLLMConnection {
    public String baseUrl;
    /** Possibly encrypted; no key sends no Authorization header. */
    public String apiKey;
    public int timeoutSeconds = 120;

    /**
     * Decrypts in place and a null key stays null; use it on a copy from ConnectionsDAO so the
     * stored key stays encrypted.
     */
    public void ensureDecrypted() {
        if (apiKey != null) {
            apiKey = SpringUtils.getBean(PasswordEncryptionService.class).decryptIfEncrypted(apiKey);
        }
    }
}

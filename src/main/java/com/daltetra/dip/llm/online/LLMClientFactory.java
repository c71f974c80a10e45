/*
 * Builds a client for a remote LLM. It looks up the connection named by the ref through the
 * Spring-managed ConnectionsDAO, under the caller's auth context. It rejects any connection that
 * is not a ChatCompletionConnection, then wraps the connection with the ref's LLM id.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.ChatCompletionConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;

public class LLMClientFactory {

    /** A client of an LLM served by a remote API, through the connection that the ref names. */
    public static LLMClient getRemoteClient(DSSAuthCtx authCtx, LLMStructuredRef llmRef) throws Exception {
        DSSConnection connection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, llmRef.connection);
        if (!(connection instanceof ChatCompletionConnection)) {
            throw ErrorContext.iaef("Connection %s is not a chat-completion connection", llmRef.connection);
        }
        ChatCompletionConnection chatConnection = (ChatCompletionConnection) connection;
        // This runs before the client is built, so the client gets the connection in its decrypted
        // state.
        chatConnection.ensureDecrypted();
        return new ChatCompletionClient(chatConnection, llmRef.id);
    }
}

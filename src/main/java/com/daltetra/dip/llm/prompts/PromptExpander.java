/*
 * Turns a prompt and one table row into a chat query. The query gets a system message from the
 * instructions when they are not blank, then a user message from the template. Each {{name}}
 * placeholder is replaced by the row's value in the column with exactly that name.
 */
package com.daltetra.dip.llm.prompts;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a prompt's {@code {{name}}} placeholders with the values of a row: the instructions become
 * the system message, the template the user message.
 */
public class PromptExpander {
    /**
     * The lazy group together with the trailing \s* keeps surrounding spaces out of the name, so
     * "{{ city }}" looks up "city". A name cannot contain braces.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}");

    private final PromptStudio.Prompt prompt;

    public PromptExpander(LLMStructuredRef llmRef, PromptStudio.Prompt prompt, Map<String, String> defaultInputs) {
        this.prompt = prompt;
    }

    /** Throws IllegalArgumentException when a placeholder has no value in the row. */
    public LLMClient.SingleCompletionQuery expand(MemTable table, Row row) {
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        if (prompt.instructions != null && !prompt.instructions.trim().isEmpty()) {
            query.messages.add(new LLMClient.ChatMessage("system", fill(prompt.instructions, table, row)));
        }
        query.messages.add(new LLMClient.ChatMessage("user", fill(prompt.template, table, row)));
        return query;
    }

    private String fill(String text, MemTable table, Row row) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value = valueOf(name, table, row);
            // A null cell fails just like an absent column, because valueOf returns null in both
            // cases.
            if (value == null) {
                throw ErrorContext.iaef("Missing prompt input '%s'", name);
            }
            // quoteReplacement keeps a $ or \ in the value from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Linear scan of the table's columns. The name must match exactly, case included.
     */
    private String valueOf(String name, MemTable table, Row row) {
        for (MemColumn column : table.columnsList) {
            if (column.getName().equals(name)) {
                return row.get(column);
            }
        }
        return null;
    }
}

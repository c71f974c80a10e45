package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** An endpoint that runs fixed SQL statements, in order, on a connection of the node. */
public class SQLQueryEndpointConfig extends LambdaEndpointConfig {
    public static class SQLQueryEndpointParam {
        /** Name of the query input whose value is bound to the matching "?" of the statement. */
        public String name;
    }

    /**
     * Parameters bind by position, so inputParameters needs one entry per "?" of query.
     */
    public static class SQLQueryEndpointQuery {
        public String query;
        /** One entry per "?" of the statement, in order. */
        public List<SQLQueryEndpointParam> inputParameters = new ArrayList<>();
        /** Maximum number of rows returned; 0 or less means no limit. */
        public int maxResults;
        public boolean postCommit;
    }

    /** Name of the connection, among the node's remapped connections. */
    public String connection;
    /**
     * Empty by default, which means no statement runs.
     */
    public List<SQLQueryEndpointQuery> queries = new ArrayList<>();
}

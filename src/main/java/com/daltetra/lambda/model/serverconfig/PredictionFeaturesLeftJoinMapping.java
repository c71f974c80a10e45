package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks a row up in a dataset resource by key columns and copies some of its columns into the
 * query row.
 */
public class PredictionFeaturesLeftJoinMapping {
    public static class KeyEltMatching {
        public String resourceLookupCol;
        /** Column of the query row holding the key; empty means the same name as resourceLookupCol. */
        public String inputLookupKey;
    }

    public enum NotFoundBehavior {
        DROP_ROW,
        ERROR,
        IGNORE
    }

    public enum MultimatchBehavior {
        DROP_ROW,
        ERROR,
        KEEP_FIRST
    }

    public enum MissingLookupKeyBehavior {
        DROP_ROW,
        ERROR,
        IGNORE
    }

    /** Id of the DatasetResource to look up in. */
    public String lookupResource;
    /**
     * One entry per key column. A composite key has several entries.
     */
    public List<KeyEltMatching> on = new ArrayList<>();
    /** Column of the resource to the query-row column it is written to. */
    public Map<String, String> columnsMapping = new LinkedHashMap<>();
    /**
     * With these defaults, a row with no match, several matches (the first is kept) or a missing
     * key goes on instead of being dropped or failing.
     */
    public NotFoundBehavior notFoundBehavior = NotFoundBehavior.IGNORE;
    public MultimatchBehavior multimatchBehavior = MultimatchBehavior.KEEP_FIRST;
    public MissingLookupKeyBehavior missingLookupKeyBehavior = MissingLookupKeyBehavior.IGNORE;
}

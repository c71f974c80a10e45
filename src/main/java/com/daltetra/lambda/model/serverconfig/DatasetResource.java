package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.coremodel.SerializedDataset;

/** A dataset that endpoints of the generation look rows up in. */
public class DatasetResource {
    public enum PackagingType {
        /** The data is bundled and stays inside the generation folder. */
        BUNDLED_INTERNAL,
        /** The data is bundled in {@code datasets/<resourceId>/} and loaded into the bundled connection at mount. */
        BUNDLED_TOCONNECTION,
        /** The data is read in place, from the dataset's own (remapped) connection. */
        REFERENCED
    }

    /**
     * For BUNDLED_TOCONNECTION, also the folder name under datasets/.
     */
    public String resourceId;
    public PackagingType packagingType;
    public SerializedDataset dssDataset;
    /** Format type of the bundled data files. */
    public String bundledFormatType;
}

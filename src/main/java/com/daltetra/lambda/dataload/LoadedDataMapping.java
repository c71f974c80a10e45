package com.daltetra.lambda.dataload;

import java.util.ArrayList;
import java.util.List;

/**
 * Which table holds the data of each bundled dataset resource, per service and generation (the
 * file loaded-data-mapping.json of the node's home).
 */
public class LoadedDataMapping {
    public static class DataGen {
        public String serviceId;
        public String resourceId;
        public String genId;
        /** Name of the table in the bundled connection. */
        public String tableLike;
    }

    /**
     * setMapping keeps one entry per service, resource and generation; getMapped returns the first
     * match.
     */
    public List<DataGen> mappings = new ArrayList<>();

    /** The mapping of the resource in that generation, or null. */
    public DataGen getMapped(String serviceId, String resourceId, String genId) {
        for (DataGen dg : mappings) {
            // Stored entries need non-null ids, since equals is called on them; the arguments may
            // be null.
            if (dg.serviceId.equals(serviceId) && dg.resourceId.equals(resourceId) && dg.genId.equals(genId)) {
                return dg;
            }
        }
        return null;
    }

    /** Maps the resource in that generation to the table, replacing a previous mapping. */
    public void setMapping(String serviceId, String resourceId, String genId, String tableLike) {
        DataGen dg = getMapped(serviceId, resourceId, genId);
        if (dg == null) {
            dg = new DataGen();
            dg.serviceId = serviceId;
            dg.resourceId = resourceId;
            dg.genId = genId;
            mappings.add(dg);
        }
        // An existing entry is updated in place and keeps its position in the list.
        dg.tableLike = tableLike;
    }

    /** The mappings of that generation (a copy: the mapping may be changed while it is iterated). */
    public List<DataGen> getAllForServiceGen(String serviceId, String genId) {
        List<DataGen> ret = new ArrayList<>();
        for (DataGen dg : mappings) {
            if (dg.serviceId.equals(serviceId) && dg.genId.equals(genId)) {
                ret.add(dg);
            }
        }
        return ret;
    }

    public void unmap(String serviceId, String resourceId, String genId) {
        // Removes every matching entry and does nothing when none matches.
        mappings.removeIf(dg -> dg.serviceId.equals(serviceId) && dg.resourceId.equals(resourceId) && dg.genId.equals(genId));
    }
}

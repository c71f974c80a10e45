/*
 * Statistics of one endpoint: request and success meters plus a processing-time timer;
 * MonitoringService fills every field except versions, which stays empty there.
 */
package com.daltetra.lambda.monitoring;

import java.util.ArrayList;
import java.util.List;

public class EndpointStats {
    public String enpdointId;
    public JSONMeter requests;
    public JSONMeter successRequests;
    public JSONTimer processingTime;
    public List<EndpointVersionStats> versions = new ArrayList<>();

    public static class EndpointVersionStats {
        public String version;
        public JSONMeter requests;
        public JSONMeter successRequests;
        public JSONTimer processingTime;
    }

}

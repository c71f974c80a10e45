/*
 * Collects the per-endpoint statistics of one API service; the list starts empty.
 */
package com.daltetra.lambda.monitoring;

import java.util.ArrayList;
import java.util.List;

public class APIServiceStats {
    public List<EndpointStats> endpoints = new ArrayList<>();
}

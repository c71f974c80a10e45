package com.daltetra.dip.reports;

/** Reflection of events to other nodes: the API node reflects none. */
public class NoopReflectedEventsService {
}

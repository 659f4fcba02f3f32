package com.prinevia.sdk;

/**
 * The trace request as the channel activities keep it (extra "trace_bean"). The object stored
 * there is a TraceRequest.
 */
public class TraceBean extends PayRequest {
}

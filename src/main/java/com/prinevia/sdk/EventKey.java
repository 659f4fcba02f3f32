/*
 * Maps each event key constant to the name it carries in the JSON, which getKey returns.
 */
package com.prinevia.sdk;

/**
 * Keys of the values an ErrorReport carries.
 */
public enum EventKey {
    IERR("ierr"),
    ExceptionMsg("exceptionMsg"),
    ExtraMsg("extraMsg"),
    SerialNumber("serialNumber"),
    ChannelType("channelType");

    private String key;

    private EventKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

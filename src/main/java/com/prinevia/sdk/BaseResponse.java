/*
 * Stores the raw JSON and has each subclass fill code and desc from it while constructing; getCode
 * turns a null code into "".
 */
package com.prinevia.sdk;

public abstract  class BaseResponse {
    protected String rawResponse;
    protected String code;
    protected String desc;

    public BaseResponse(String json) {
        this.rawResponse = json;
        parseResponse(json);
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public String getDesc() {
        return desc;
    }

    protected abstract void parseResponse(String json);

}

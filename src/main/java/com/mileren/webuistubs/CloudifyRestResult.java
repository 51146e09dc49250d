/*
 * Envelope serialized as the JSON body of each REST answer, holding a status string that defaults
 * to success and the response object.
 */
package com.mileren.webuistubs;

public class CloudifyRestResult {

    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";

    public String status = SUCCESS;
    public Object response = null;

    public CloudifyRestResult setStatus(String status) {
        this.status = status;
        return this;
    }

    public CloudifyRestResult setResponse(Object response) {
        this.response = response;
        return this;
    }
}

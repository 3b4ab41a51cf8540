/*
 * Holds the status, message and token that Gson reads from an authentication reply body.
 */
package com.fennolor.apps.restapi.RESTAPI.Authentication;

import com.google.gson.annotations.SerializedName;

public class ResponseAuth {
    @SerializedName("status")
    String status;
    @SerializedName("b")
    String message;
    @SerializedName("c")
    String token;
}

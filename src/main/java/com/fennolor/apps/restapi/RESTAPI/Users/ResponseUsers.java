/*
 * Gson fills these package-private fields from a user account reply: status, message and session
 * token.
 */
package com.fennolor.apps.restapi.RESTAPI.Users;

import com.google.gson.annotations.SerializedName;

public class ResponseUsers {
    public ResponseUsers() {

    }

    @SerializedName("status")
    String status;
    String message;
    String token;
}

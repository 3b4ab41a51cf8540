/*
 * Gson fills these fields from a Facebook token check reply: status, message, session token and
 * fbid.
 */
package com.fennolor.apps.restapi.RESTAPI.Users;

import com.google.gson.annotations.SerializedName;

public class UserFacebookResponse {
    public UserFacebookResponse() { }

    @SerializedName("status")
    String status;
    String token;
    String message;
    String fbid;
}

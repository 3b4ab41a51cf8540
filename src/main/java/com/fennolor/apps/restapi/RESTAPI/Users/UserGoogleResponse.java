/*
 * Gson fills these fields from a Google validation reply: status, message, session token and
 * googleid.
 */
package com.fennolor.apps.restapi.RESTAPI.Users;

import com.google.gson.annotations.SerializedName;

public class UserGoogleResponse {
    public UserGoogleResponse() { }

    @SerializedName("status")
    String status;
    String token;
    String message;
    String googleid;
}

/*
 * Gson target for registration replies, both success and error; message and the warranty fields
 * come from keys "b", "c" and "d".
 */
package com.fennolor.apps.restapi.RESTAPI.Products;

import com.google.gson.annotations.SerializedName;

public class ResponseProduct {
    @SerializedName("status")
    String status;
    @SerializedName("b")
    String message;
    @SerializedName("c")
    String warrantyLength;
    @SerializedName("d")
    String warrantyExpiry;
}

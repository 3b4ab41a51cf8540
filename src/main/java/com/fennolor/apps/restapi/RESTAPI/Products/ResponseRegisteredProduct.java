/*
 * Gson target for each entry of the registered-products reply, and also for that request's error
 * body, where only name and message are read. productId is filled from the key "productID".
 */
package com.fennolor.apps.restapi.RESTAPI.Products;

import com.google.gson.annotations.SerializedName;

public class ResponseRegisteredProduct
{
    @SerializedName("productID")
    public String productId;
    @SerializedName("productName")
    public String productName;
    @SerializedName("serialNumber")
    public String serialNumber;
    @SerializedName("dateRegistered")
    public String dateRegistered;
    @SerializedName("warrantyUntil")
    public String warrantyUntil;
    @SerializedName("name")
    public String name;
    @SerializedName("message")
    public String message;
    @SerializedName("country")
    public String country;

}

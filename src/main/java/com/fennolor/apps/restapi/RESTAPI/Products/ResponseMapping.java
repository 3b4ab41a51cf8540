/*
 * Holds one entry of the mappings reply, linking a product name to its model number, SKU and ids;
 * Gson fills each field from the key named in its annotation.
 */
package com.fennolor.apps.restapi.RESTAPI.Products;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseMapping implements Serializable
{
    @SerializedName("masterProductId")
    public String masterProductId;
    @SerializedName("modelNumber")
    public String modelNumber;
    @SerializedName("productId")
    public String productId;
    @SerializedName("sku")
    public String sku;
    @SerializedName("productName")
    public String productName;

}

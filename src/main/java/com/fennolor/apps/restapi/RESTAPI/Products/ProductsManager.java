/*
 * Sends three kinds of product requests through a VolleyWrapper and turns the replies into
 * callbacks on one ProductsListener. registerProduct, getProductsByModelNumber and
 * getRegisteredProducts tag their request with operation 0, 1 or 2. The wrapper hands that id back
 * to onResponse or onError, which route to handleSuccessResponse or handleFailedResponse; these
 * parse the JSON with Gson and call the matching listener method. setListener must be called
 * before replies arrive, because each handler does nothing while the listener is null. A
 * successful mappings reply is also cached, and getModelNumberByProductName searches that cache.
 */
package com.fennolor.apps.restapi.RESTAPI.Products;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.Log;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersPreferences;
import com.fennolor.apps.restapi.Volley.VolleyWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductsManager  implements VolleyWrapper.VolleyWrapperListener
{
    /**
     * Static, so resetBaseUrl changes the host for every instance; each request builds its URL
     * from the value at the moment it is sent.
     */
    private static String baseUrl = CreativeRestAPIConstant.apiUrl;

    private static ProductsManager instance = null;
    private VolleyWrapper volleyWrapper = null;
    /**
     * Single listener that setListener replaces; while it is null every reply is dropped without a
     * callback.
     */
    private ProductsListener listener;
    /**
     * Built in initialize, which the constructor runs, so it exists before any request can be sent
     * and any reply parsed.
     */
    private Gson gson;

    /**
     * Used to build the VolleyWrapper and to read the saved token for authenticated requests.
     */
    private Context context;

    /**
     * Null until the first mapping reply handled while a listener is set; each later reply
     * replaces the whole list.
     */
    private ArrayList<ResponseMapping> mappings = null;

    /**
     * Public, so code can make instances outside getInstance; each one gets its own VolleyWrapper
     * and Gson from initialize.
     */
    public ProductsManager(Context context)
    {
        this.context = context;
        initialize();
    }

    /**
     * Creates the shared instance on the first call only; later calls return it and ignore their
     * context argument, so the first caller's context is kept.
     */
    public static synchronized ProductsManager getInstance(Context context) {
    if (instance == null)
    {
        instance = new ProductsManager(context);
        Log.error("CtRESTAPI.ProductsManager", "[ProductsManager] Instantiated.");
    }

    return instance;
    }

    /**
     * Builds form parameters for registration and returns an empty map when the product is null or
     * the flag is false. Each field starts as an empty string and takes the product's value only
     * if non-null, so a null field is still sent as an empty string. Example: sku null,
     * serialNumber "UNKNOWN_VALUE" and productId 42 give sku "", productId "42" and no
     * serialNumber key.
     */
    private Map<String, String> buildProductParams(Products param1Products, boolean paramBoolean)
    {
        Map<String, String> params = new HashMap<>();
        if (param1Products != null) {
        try {
            String sku = "";
            int productId = 0;
            String serialNumber = "";
            String dateOfPurchase ="";
            String operatingSystem = "";
            String country = "";
            String regSource = "";

            if(paramBoolean)
            {
                if (param1Products.sku != null)
                {
                    sku = param1Products.sku;
                }
                if (param1Products.productId != 0)
                {
                    productId = param1Products.productId;
                }
                if (param1Products.serialNumber != null)
                {
                    serialNumber = param1Products.serialNumber;
                }
                if (param1Products.dateOfPurchase != null)
                {
                    dateOfPurchase = param1Products.dateOfPurchase;
                }
                if (param1Products.operatingSystem != null)
                {
                    operatingSystem = param1Products.operatingSystem;
                }
                if (param1Products.country != null)
                {
                    country = param1Products.country;
                }
                if (param1Products.regSource!= null)
                {
                    regSource = param1Products.regSource;
                }
                // A value equal to "unknown_value", ignoring case, leaves its key out; for
                // productId the value 0 leaves it out instead.
                if(!sku.equalsIgnoreCase("unknown_value"))
                {
                    params.put("sku", sku);
                }
                if(productId != 0)
                {
                    params.put("productId", String.valueOf(productId));
                }
                if(!serialNumber.equalsIgnoreCase("unknown_value"))
                {
                    params.put("serialNumber", serialNumber);
                }
                if(!dateOfPurchase.equalsIgnoreCase("unknown_value"))
                {
                    params.put("dateOfPurchase", dateOfPurchase);
                }
                if(!country.equalsIgnoreCase("unknown_value"))
                {
                    params.put("country", country);
                }
                if(!operatingSystem.equalsIgnoreCase("unknown_value"))
                {
                    params.put("operatingSystem", operatingSystem);
                }
                if(!regSource.equalsIgnoreCase("unknown_value"))
                {
                    params.put("regSource", regSource);
                }


            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
        return params;
    }

    /**
     * Returns a map holding only the x-access-token header when the flag is true, with the given
     * token even if it is null; otherwise returns an empty map.
     */
    private Map<String, String> buildAuthHeaders(String param1String, boolean paramBoolean)
    {
        Map<String, String> headers = new HashMap<>();
        if (paramBoolean) {
            try {
                headers.put("x-access-token", param1String);
                return headers;
            } catch (Exception exception) {
                exception.printStackTrace();
                return headers;
            }
        }
        return headers;
    }


    /**
     * Re-reads the API URL constant into the shared baseUrl; only requests sent afterwards use the
     * new value.
     */
    public static void resetBaseUrl()
    {
        baseUrl = CreativeRestAPIConstant.apiUrl;
    }

    /**
     * Operation ids are 0 for registration, 1 for mappings and 2 for registered products. For
     * operations 1 and 2, an error without a network response throws inside the case and ends in
     * the catch below, so no listener callback fires.
     */
    private void handleFailedResponse(int oporation, VolleyError error) {

        try
        {
            Log.debug("CtRESTAPI.ProductsManager", "handleFailedResponse  ****************************************");
            Log.debug("CtRESTAPI.ProductsManager", "[handleFailedResponse] error : " + error);


            switch (oporation) {

                case 0:

                    if(listener != null)
                    {
                        try {
                            // Without a response body and headers, as when no reply arrived, a
                            // registration failure is reported as "Fail" with an empty message.
                            if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.headers != null) {

                                // Have headers
                                String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset
                                        (error.networkResponse.headers));
                                Log.debug("CtRESTAPI.ProductsManager","json " +json);

                                // The error body is read with the same ResponseProduct shape as a
                                // success, but only status and message reach the listener. If the
                                // body parses to null, the field reads throw and the outer catch
                                // drops the failure with no callback.
                                ResponseProduct responseProduct= gson.fromJson(json,ResponseProduct.class);
                                String message = responseProduct.message;
                                String status = responseProduct.status;
                                String warrantyLength = responseProduct.warrantyLength;
                                String warrantyExpiry = responseProduct.warrantyExpiry;

                                Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                                Log.debug("CtRESTAPI.ProductsManager", "status : " + status);
                                Log.debug("CtRESTAPI.ProductsManager", "message : " + message);
                                Log.debug("CtRESTAPI.ProductsManager", "warrantyLength : " + warrantyLength);
                                Log.debug("CtRESTAPI.ProductsManager", "warrantyExpiry : " + warrantyExpiry);
                                Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                                listener.onRegistrationFailed(status, message);


                            } else {
                                // No headers specified
                                listener.onRegistrationFailed("Fail", "");
                            }
                        } catch (UnsupportedEncodingException e) {
                            // An unsupported charset in the headers ends here, and no listener
                            // callback fires.
                            e.printStackTrace();
                        }

                    }


                    break;

                case 1:
                    if(listener != null)
                    {

                        // Only the status code is reported; the body is not parsed, and the
                        // message is always empty.
                        if (error.networkResponse.data != null && error.networkResponse.headers != null) {

                            // Have headers
                            int statusCode = error.networkResponse.statusCode;


                            Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                            Log.debug("CtRESTAPI.ProductsManager", "status_code : " + statusCode);
                            Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                            listener.onMappingFailed(statusCode,"");


                        }
                    }
                    break;

                case 2:
                    if(listener != null)
                    {
                        if (error.networkResponse.data != null && error.networkResponse.headers != null) {

                            // Have headers
                            int statusCode = error.networkResponse.statusCode;

                            String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset
                                    (error.networkResponse.headers));
                            Log.debug("CtRESTAPI.ProductsManager","json " +json);

                            // The error body is parsed as a ResponseRegisteredProduct, and its
                            // name and message fields are read; only message and the status code
                            // reach the listener.
                            ResponseRegisteredProduct responseRegisteredProduct= gson.fromJson(json,ResponseRegisteredProduct.class);
                            String name = responseRegisteredProduct.name;
                            String message = responseRegisteredProduct.message;

                            Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                            Log.debug("CtRESTAPI.ProductsManager", "name : " + name);
                            Log.debug("CtRESTAPI.ProductsManager", "message : " + message);
                            Log.debug("CtRESTAPI.ProductsManager", "status_code : " + statusCode);
                            Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                            listener.onRegisteredProductsFailed(statusCode,message);


                        }

                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This function will handle the success response based on the operations
     *
     * @param param1String Server response string
     * @param param1Int Operation (0 - For product, 1 - For mappings, 2 - For registered products)
     */
    private void handleSuccessResponse(int param1Int, String param1String) {

        try {
            Log.debug("CtRESTAPI.ProductsManager", "handleSuccessResponse  ****************************************");
            Log.debug("CtRESTAPI.ProductsManager", "[handleSuccessResponse] response : " + param1String);

            switch (param1Int) {

                case 0:

                    Log.debug("CtRESTAPI.ProductsManager", "OP_PRODUCT_REGISTRATION");
                    if(listener != null)
                    {
                        // Parses the reply and passes all four fields on. A null parse result
                        // throws on the field reads and is swallowed by the catch below, so no
                        // callback fires.
                        ResponseProduct responseProduct= gson.fromJson(param1String,ResponseProduct.class);

                        String status = responseProduct.status;
                        String message = responseProduct.message;
                        String warrantyLength = responseProduct.warrantyLength;
                        String warrantyExpiry = responseProduct.warrantyExpiry;

                        Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                        Log.debug("CtRESTAPI.ProductsManager", "status : " + status);
                        Log.debug("CtRESTAPI.ProductsManager", "message : " + message);
                        Log.debug("CtRESTAPI.ProductsManager", "warrantyLength : " + warrantyLength);
                        Log.debug("CtRESTAPI.ProductsManager", "warrantyExpiry : " + warrantyExpiry);
                        Log.debug("CtRESTAPI.ProductsManager", "*************************************");
                        listener.onProductRegistered(status, message, warrantyLength, warrantyExpiry);

                    }
                    break;

                case 1:

                    Log.debug("CtRESTAPI.ProductsManager", "OP_PRODUCT_MAPPING");
                    // Parsing and caching happen only inside this check, so with no listener set
                    // the mappings cache is not updated.
                    if(listener != null)
                    {
                        ResponseMapping[] mappings = gson.fromJson(param1String, ResponseMapping[].class);
                        List<ResponseMapping> posts = Arrays.asList(mappings);
                        Log.debug("CtRESTAPI.ProductsManager", "TEsting 4");

                        Log.debug("CtRESTAPI.ProductsManager", posts.size() + " posts loaded.");
                        for (int i = 0; i < posts.size(); i++)
                        {
                            Log.debug("CtRESTAPI.ProductsManager", "******************************");
                            Log.debug("CtRESTAPI.ProductsManager", "masterProductId " + posts.get(i).masterProductId);
                            Log.debug("CtRESTAPI.ProductsManager", "modelNumber " + posts.get(i).modelNumber);
                            Log.debug("CtRESTAPI.ProductsManager", "productId " + posts.get(i).productId);
                            Log.debug("CtRESTAPI.ProductsManager", "sku " + posts.get(i).sku);
                            Log.debug("CtRESTAPI.ProductsManager", "productName " + posts.get(i).productName);

                        }
                        // Copies into a new ArrayList so the cache is a separate list object from
                        // the fixed-size list handed to the listener.
                        this.mappings = new ArrayList<>(posts);
                        listener.onProductMappingsLoaded(posts);
                    }
                    break;

                case 2:
                    Log.debug("CtRESTAPI.ProductsManager", "OP_REGISTERED_PRODUCTS");

                    if(listener != null)
                    {

                        // A JSON array is expected; an object body makes Gson throw, and the catch
                        // swallows it with no callback.
                        ResponseRegisteredProduct[] products = gson.fromJson(param1String, ResponseRegisteredProduct[].class);

                        List<ResponseRegisteredProduct> posts = Arrays.asList(products);
                        Log.debug("CtRESTAPI.ProductsManager", posts.size() + " posts loaded.");
                        // An empty list is still reported as loaded.
                        if(posts.size() != 0)
                        {
                            for (ResponseRegisteredProduct post : posts) {
                                Log.debug("CtRESTAPI.ProductsManager", "******************************");
                                Log.debug("CtRESTAPI.ProductsManager", "productID " + post.productId);
                                Log.debug("CtRESTAPI.ProductsManager", "productName " + post.productName);
                                Log.debug("CtRESTAPI.ProductsManager", "serialNumber " + post.serialNumber);
                                Log.debug("CtRESTAPI.ProductsManager", "dateRegistered " + post.dateRegistered);
                                Log.debug("CtRESTAPI.ProductsManager", "warrantyUntil " + post.warrantyUntil);

                            }
                        }
                        listener.onRegisteredProductsLoaded(posts);
                    }

                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void initialize()
    {
        // Replaces any existing wrapper and registers this manager for its callbacks, which arrive
        // through onResponse and onError.
        volleyWrapper = new VolleyWrapper(context);
        if(volleyWrapper != null)
        {
            volleyWrapper.setListener(this);
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The date format only affects Date fields; the response classes here keep their dates as
        // strings.
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();
    }

    /**
     * Called by the wrapper with the operation id that the request was sent with.
     */
    @Override
    public void onError(int operation, VolleyError error)
    {

        Log.debug("CtRESTAPI.ProductsManager", "[onResponseError]");

        handleFailedResponse(operation, error);
    }

    @Override
    public void onResponse(int operation, String response)
    {
        Log.debug("CtRESTAPI.ProductsManager", "[onResponseSuccess]");
        handleSuccessResponse(operation, response);
    }

    public void setListener(ProductsListener listener)
    {
        this.listener = listener;
    }



    /**
     * This function is to invoked new product registration.
     * @param products Products object.
     * @return boolean value of the process
     */

    public synchronized boolean registerProduct(Products products)
    {
        try
        {
            Log.debug("CtRESTAPI.ProductsManager", "[newProductRegistration]");

            //Checking if products is null
            if (products == null)
            {
                return false;
            }
            else
            {
                // The saved token is read on every call and sent as x-access-token; the product
                // goes as parameters built with the flag on.
                String token = UsersPreferences.getToken(context);
                if (volleyWrapper != null) {
                    // Operation 0 routes the reply to the registration cases. The true returned
                    // below only means the request was handed to the wrapper, and it is also
                    // returned when the wrapper is null; the outcome arrives through the listener.
                    volleyWrapper.sendRequest(0,
                            1, baseUrl + "/products/register", buildProductParams
                                    (products, true), buildAuthHeaders(token, true));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }


        return true;
    }


    /**
     * This function is to invoked supported model numbers
     * @param modelNumber
     * @return boolean value of the process
     */
    public synchronized boolean getProductsByModelNumber(String modelNumber)
    {
        try {
            Log.debug("CtRESTAPI.ProductsManager", "[getProductsBaseOnModelNumber]");
            if (volleyWrapper != null) {
                // Operation 1 is sent with no parameters and no auth header. The model number is
                // appended to the path as given, so null becomes the text "null".
                volleyWrapper.sendRequest(1,
                        0, baseUrl + "/products/mappings/" + modelNumber, buildProductParams
                                ((Products) null, false), buildAuthHeaders(null, false));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Looks up the model number of a loaded mapping by its product name
     * @param productName
     * @return the model number, or an empty string if none matches
     */

    public synchronized String getModelNumberByProductName(String productName)
    {
        // Searches the cache filled by the last mapping reply, and the first case-insensitive
        // match on productName wins. productName must be non-null once the cache exists, since
        // equalsIgnoreCase is called on it.
        if(mappings != null)
        {
            for(int i = 0; i < mappings.size(); i++)
            {
                if(productName.equalsIgnoreCase(mappings.get(i).productName))
                {
                    return mappings.get(i).modelNumber;
                }

            }
            return "";
        }
        else
        {
            return "";
        }
    }

/**
 * Requests registered products as operation 2, with the saved token in x-access-token and no
 * parameters; as with the other senders, true only means the request was handed off.
 */
public synchronized boolean getRegisteredProducts()
{
    try
    {
        Log.debug("CtRESTAPI.ProductsManager", "[getRegisteredProducts]");
        String token = UsersPreferences.getToken(context);
        // The token itself is never logged, only whether it is null.
        Log.debug("CtRESTAPI.ProductsManager", "token " + (token == null ? "null" : "<redacted>"));

        if (volleyWrapper != null) {
            volleyWrapper.sendRequest(2,
                    0, baseUrl + "/products/registered-products", buildProductParams((Products) null,
                            false), buildAuthHeaders(token, true));
        }
    }
    catch (Exception e)
    {
        e.printStackTrace();
        return false;
    }

    return true;
}


    /**
     * Registration reports through onProductRegistered or onRegistrationFailed, mappings through
     * onProductMappingsLoaded or onMappingFailed, and registered products through
     * onRegisteredProductsLoaded or onRegisteredProductsFailed.
     */
    public interface ProductsListener {

        void onProductRegistered(String status, String message, String warranty_length, String warranty_expiry);
        void onRegistrationFailed(String status, String message);
        /**
         * handleFailedResponse always passes an empty message here.
         */
        void onMappingFailed(int status_code, String message);
        void onRegisteredProductsFailed(int status_code, String message);
        void onProductMappingsLoaded(List<ResponseMapping> mappings);
        void onRegisteredProductsLoaded(List<ResponseRegisteredProduct> registeredProducts);


    }
}

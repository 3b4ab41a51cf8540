/*
 * Downloads an image over HTTP and decodes it into a Bitmap with one static call, returning null
 * instead of throwing when anything fails. fetchBitmap opens the connection, decodes the response
 * through BitmapFactory, closes the stream and disconnects. The finally block disconnects again,
 * so the connection is released on error paths as well. The static JSON and stream fields are
 * declared here but fetchBitmap does not touch them.
 */
package com.fennolor.logic.sbxapplogic.JSON;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennolor.logic.sbxapplogic.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser
{
    private static String TAG = "SbxAppLogic.JSONParser";

    static JSONArray jsonArray = null;
    static InputStream inputStream = null;
    static JSONObject jsonObject = null;
    static String content = "";



    public static Bitmap fetchBitmap(String urlString)
    {
        HttpURLConnection httpConnection = null;
        Bitmap myBitmap =null ;
        try
        {

            URL url = new URL(urlString);
            httpConnection = (HttpURLConnection) url.openConnection();
            if(httpConnection != null)
            {
                // Only a ten-second connect timeout is set; no read timeout is applied, so reading
                // the body is not bounded here.
                httpConnection.setConnectTimeout(10000);
                httpConnection.setDoInput(true);
                httpConnection.connect();

                InputStream in = httpConnection.getInputStream();
                try
                {
                    // decodeStream gives null for data it cannot decode, so a null bitmap can come
                    // back without any exception.
                    myBitmap = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    // Closes the response stream even when decoding throws; the outer catch then
                    // turns that error into a null return.
                    in.close();
                }
                Log.debug(TAG, "[httpRequestTask] myBitmap " + myBitmap);
                httpConnection.disconnect();
                return myBitmap;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(httpConnection != null)
            {
                httpConnection.disconnect();
            }
        }
        // Reached after a caught exception or when openConnection returned no connection.
        return null;
    }
}

/*
 * Downloads an image in the background through an inner AsyncTask. doInBackground passes the URL
 * in its first argument to JSONParser.fetchBitmap and keeps the decoded image in a field, while
 * the UI-thread callbacks only log. The class also declares a protected constructor and static
 * fields for an instance and a context.
 */
package com.fennolor.logic.sbxapplogic.JSON;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fennolor.logic.sbxapplogic.Log;

public class JSONHelper
{
    private static String TAG = "SbxAppLogic.JSONHelper";

    private JSONFWUpdateItem updateItem = null;

    private static JSONHelper instance = null;

    protected JSONHelper()
    {
    }

    static private Context context = null;

    class getAppIcon extends AsyncTask<String, String, String>
    {
        Bitmap bitmap;

        protected String doInBackground(String... arg0)
        {
            try {
                JSONParser jParser = new JSONParser();
                // fetchBitmap is static and is called through an instance here; bitmap stays null
                // when the download fails or when no URL argument is passed, since the catch
                // swallows the index error.
                bitmap = jParser.fetchBitmap(arg0[0]);
            }catch (Exception e) {
                e.printStackTrace();
            }
            // The task result is always null, so onPostExecute gets no data; the image is
            // reachable only through the bitmap field.
            return null;
        }
        protected void onPreExecute() {
            super.onPreExecute();


            Log.debug(TAG, "onPreExecute ");
        }

        protected void onProgressUpdate(String... args)
        {
            super.onProgressUpdate(args);

            Log.debug(TAG, "onProgressUpdate ");
        }
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            Log.debug(TAG, "onPostExecute ");
        }
    }


}

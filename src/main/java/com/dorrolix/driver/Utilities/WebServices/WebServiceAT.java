/*
 * Sends a request to a web service off the UI thread and hands the response string to a listener
 * afterward. doInBackground keeps the listener from params[0], callWebService builds the URL and
 * body, and onPostExecute delivers the result.
 */
package com.dorrolix.driver.Utilities.WebServices;

import android.os.AsyncTask;

import com.dorrolix.driver.Utilities.Constants;

import java.io.IOException;

import org.json.JSONException;

public class WebServiceAT extends AsyncTask<Object, Integer, String> {

    private WebserviceInterface listener;

    @Override
    protected String doInBackground(Object... params) {
        // The listener is kept in a field so onPostExecute, which only receives the result, can
        // reach it.
        listener = (WebserviceInterface)params[0];
        String result = null;
        try {
            result = callWebService(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    public String callWebService(Object... params) throws IOException, JSONException {
        String url= Constants.webServicesUrl() + (String)params[1];
        String jsonParams=(String)params[2];

        WebServiceCall call=new WebServiceCall();
        return call.callWSWithToken(url, null, jsonParams);


    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(listener!=null){
            listener.webserviceResponse(result);
        }
    }


}

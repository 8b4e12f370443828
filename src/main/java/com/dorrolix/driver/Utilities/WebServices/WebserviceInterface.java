/*
 * Callback that receives a web service response string, possibly null.
 */
package com.dorrolix.driver.Utilities.WebServices;

public interface WebserviceInterface {

    public void webserviceResponse(String response);
}

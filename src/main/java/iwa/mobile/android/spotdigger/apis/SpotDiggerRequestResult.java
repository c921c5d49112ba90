/*
 * A snapshot of an HttpResponse taken at construction, so the result no longer depends on the
 * connection and can be passed between threads and callbacks.
 */
package iwa.mobile.android.spotdigger.apis;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;

import org.apache.http.HttpResponse;

/**
 * Status and body of one backend response. The body is read once here, so GetData() can be called
 * any number of times. Built from null (an async request, or a blocking one that failed), the
 * status is 0 and the data null.
 */
public class SpotDiggerRequestResult {

    private int status = 0;
    private String data = null;

    public SpotDiggerRequestResult(HttpResponse response) {
        if (response != null) {
            // Set only when a response exists, so 0 marks a missing response.
            status = response.getStatusLine().getStatusCode();
            // A response without a body, such as a 204, leaves the data null.
            if (response.getEntity() != null) {
                data = HelperFunctions.getResponseBody(response);
            }
        }
    }

    public int GetStatus() {
        return status;
    }

    public String GetData() {
        return data;
    }
}

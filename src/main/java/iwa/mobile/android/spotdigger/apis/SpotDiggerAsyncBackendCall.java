/*
 * Runs one SpotDiggerRequestParam through AsyncTask's phases. The built request is kept in a field
 * so that an interrupt can abort it, and a timeout flag lets onPostExecute tell a timeout from
 * other failures. The fields are filled in the constructor from the async param. Each instance can
 * be executed only once, as AsyncTask allows.
 */
package iwa.mobile.android.spotdigger.apis;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends one backend request off the UI thread, built like facebook/FBGraphAsyncTask. Without a
 * network nothing is sent and the listener gets onNoInternetOrLocation only. Otherwise the dialog
 * shows while the request runs, the listener's doInBackground gets the result on the worker
 * thread, and then, on the UI thread, the dialog is dismissed and exactly one callback follows:
 * onConnectionTimeout, onAuthenticationNeeded (401), onClientErrorCode422,
 * onBackendErrorCode500, or onRequestFinish for every other status, failures included.
 * cancel(true) aborts the request and dismisses the dialog, and the listener hears nothing more.
 */
public class SpotDiggerAsyncBackendCall extends AsyncTask<Void, Void, SpotDiggerRequestResult> {

    private SpotDiggerRequestParam requestParam;
    private Activity activity;
    private SpotDiggerRequestListener listener;
    private LoadingDialog dialog;
    /**
     * Kept in a field so the interrupt handler can abort it and the inner Callable can read it.
     */
    private HttpUriRequest request = null;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask's hand-off between the two
     * orders these accesses.
     */
    private boolean timedOut = false;

    public SpotDiggerAsyncBackendCall(SpotDiggerRequestParam requestParam) {
        this.requestParam = requestParam;
        activity = requestParam.getAsyncParam().getActivity();
        listener = requestParam.getAsyncParam().getListener();
        dialog = requestParam.getAsyncParam().getDialog();
    }

    @Override
    protected void onPreExecute() {
        // Checked on the UI thread before any work starts, so no dialog appears when there is no
        // network.
        if (!isOnline()) {
            // Once cancelled here, onCancelled runs instead of onPostExecute.
            cancel(true);
            // The dialog was never shown on this path, and onCancelled then only dismisses it.
            listener.onNoInternetOrLocation(activity);
        } else if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected SpotDiggerRequestResult doInBackground(Void... params) {
        HttpResponse response = null;
        try {
            request = createRequest();
            // The request runs on a thread of its own. cancel(true) interrupts this one, which
            // then aborts the request instead of waiting for it.
            FutureTask<HttpResponse> execution = new FutureTask<HttpResponse>(new Callable<HttpResponse>() {
                @Override
                public HttpResponse call() throws Exception {
                    // Each request gets a new client with the connect and read timeouts from
                    // SpotDiggerApplication; hitting either timeout ends in the ExecutionException
                    // branch.
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, SpotDiggerApplication.CONNECTION_TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpParameters, SpotDiggerApplication.SOCKET_TIMEOUT);
                    return new DefaultHttpClient(httpParameters).execute(request);
                }
            });
            new Thread(execution).start();
            // Blocks this worker until a response arrives, the client fails, or the task is
            // interrupted.
            response = execution.get();
        } catch (InterruptedException e) {
            // The response stays null, and abort stops the client thread's request instead of
            // leaving it to finish unseen.
            request.abort();
        } catch (ExecutionException e) {
            // Only a socket or connect timeout sets the flag; other I/O failures leave it false
            // and end as onRequestFinish with status 0.
            timedOut = e.getCause() instanceof SocketTimeoutException || e.getCause() instanceof ConnectTimeoutException;
            e.getCause().printStackTrace();
        } catch (Exception e) {
            // Any other failure leaves the result built from null, as in the blocking branch.
            e.printStackTrace();
        }

        // Built in every case, so a failed request yields status 0 and null data instead of a null
        // result.
        SpotDiggerRequestResult result = new SpotDiggerRequestResult(response);
        // A cancelled task skips the listener's background work, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (!isCancelled()) {
            listener.doInBackground(result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(SpotDiggerRequestResult result) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Checked first because a timed-out request has status 0 and would otherwise fall through
        // to onRequestFinish.
        if (timedOut) {
            listener.onConnectionTimeout(activity);
        } else if (result.GetStatus() == 401) {
            listener.onAuthenticationNeeded(activity);
        } else if (result.GetStatus() == 422) {
            listener.onClientErrorCode422(activity);
        } else if (result.GetStatus() == 500) {
            listener.onBackendErrorCode500(activity);
        } else {
            listener.onRequestFinish(result);
        }
    }

    @Override
    protected void onCancelled() {
        // Covers both the offline path and a cancel(true) from outside while the request runs.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The same request the blocking branch of SpotDiggerRequest sends: Accept JSON on every
     * method, and a POST carries the JSON body or the multipart parts, if any.
     */
    private HttpUriRequest createRequest() throws UnsupportedEncodingException {
        if (requestParam.getMethod() == HttpMethod.POST) {
            HttpPost postRequest = new HttpPost(requestParam.getUrl());
            postRequest.addHeader("Accept", "application/json");
            // A JSON body takes precedence over parts; with neither, the POST is sent without an
            // entity.
            if (requestParam.getJson() != null) {
                postRequest.addHeader("Content-Type","application/json");
                // getBytes takes the charset by name, which is why this method declares
                // UnsupportedEncodingException.
                postRequest.setEntity(new ByteArrayEntity(requestParam.getJson().getBytes("UTF8")));
            } else if (requestParam.getParts() != null) {
                postRequest.setEntity(SpotDiggerRequest.createMultipartEntity(requestParam.getParts()));
            }
            return postRequest;
        }

        HttpUriRequest otherRequest = requestParam.getMethod() == HttpMethod.GET ? new HttpGet(requestParam.getUrl()) : new HttpDelete(requestParam.getUrl());
        otherRequest.addHeader("Accept", "application/json");
        return otherRequest;
    }

    /**
     * False when there is no active network at all, not only when it is disconnected.
     */
    private boolean isOnline() {
        // The activity serves only as the Context for the system service here.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}

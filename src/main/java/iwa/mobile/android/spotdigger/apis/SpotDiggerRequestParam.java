/*
 * Value object whose constructors pick the body: the three-argument form gives no body, and the
 * other two set exactly one of json or parts, leaving the other null.
 */
package iwa.mobile.android.spotdigger.apis;

import java.util.HashMap;

/**
 * One request for SpotDiggerAsyncBackendCall: the URL and method, with either a JSON body or the
 * parts of a multipart form (or neither), and the async param.
 */
public class SpotDiggerRequestParam {

    private String url;
    private HttpMethod method;
    private String json = null;
    /**
     * Values stay plain Objects here; SpotDiggerRequest.createMultipartEntity turns them into form
     * parts.
     */
    private HashMap<String,Object> parts = null;
    private SpotDiggerAsyncParam asyncParam;

    /**
     * Leaves both json and parts null, which is what a GET or DELETE needs; a POST built this way
     * sends no body.
     */
    public SpotDiggerRequestParam(String url, HttpMethod method, SpotDiggerAsyncParam asyncParam) {
        this.url = url;
        this.method = method;
        this.asyncParam = asyncParam;
    }

    public SpotDiggerRequestParam(String url, HttpMethod method, String json, SpotDiggerAsyncParam asyncParam) {
        this(url, method, asyncParam);
        this.json = json;
    }

    public SpotDiggerRequestParam(String url, HttpMethod method, HashMap<String,Object> parts, SpotDiggerAsyncParam asyncParam) {
        this(url, method, asyncParam);
        this.parts = parts;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getJson() {
        return json;
    }

    public HashMap<String,Object> getParts() {
        return parts;
    }

    public SpotDiggerAsyncParam getAsyncParam() {
        return asyncParam;
    }
}

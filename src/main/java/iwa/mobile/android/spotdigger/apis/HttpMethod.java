/*
 * The request verbs the backend code builds.
 */
package iwa.mobile.android.spotdigger.apis;

/**
 * HTTP method of a backend request. SpotDiggerRequest sends anything other than POST or GET as
 * DELETE.
 */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}

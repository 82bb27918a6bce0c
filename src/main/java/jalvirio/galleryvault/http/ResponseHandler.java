package jalvirio.galleryvault.http;

import jalvirio.galleryvault.httpclient.Header;

/**
 * Callbacks of one request, all on the main thread: onStart, then onSuccess or onFailure, then
 * onFinish.
 */
public abstract class ResponseHandler {

    public void onStart() {
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void onFinish() {
    }
}

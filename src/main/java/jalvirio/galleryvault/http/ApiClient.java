package jalvirio.galleryvault.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jalvirio.galleryvault.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Posts form-encoded requests over HttpURLConnection on a background thread (so the JVM's standard
 * proxy settings apply) and reports to the handler on the main thread.
 */
public class ApiClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<Future<?>> requests = new ArrayList<>();
    private volatile boolean cancelled = false;
    private int timeout = 10000;
    private boolean allowRedirects = true;

    public void setUserAgent(String userAgent) {
        headers.put("User-Agent", userAgent);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAllowRedirects(boolean allowRedirects) {
        this.allowRedirects = allowRedirects;
    }

    /**
     * Adds a request header.
     */
    public void addParam(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Stops every request of this client; their handlers are not called any more.
     */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        cancelled = true;
        for (Future<?> request : requests) {
            request.cancel(mayInterruptIfRunning);
        }
        requests.clear();
    }

    public void sendRequest(Context context, final String url, final RequestParams params, final ResponseHandler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        requests.add(executor.submit(new Runnable() {
            @Override
            public void run() {
                execute(url, params, handler);
            }
        }));
    }

    private void execute(String url, RequestParams params, final ResponseHandler handler) {
        int status = 0;
        Header[] responseHeaders = null;
        byte[] body = null;
        Throwable error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(allowRedirects);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(params.toFormBody().getBytes("UTF-8"));
            out.close();
            status = connection.getResponseCode();
            List<Header> received = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                for (String value : header.getValue()) {
                    received.add(new Header(header.getKey(), value));
                }
            }
            responseHeaders = received.toArray(new Header[0]);
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? new byte[0] : readAll(in);
            if (status < 200 || status >= 300) {
                error = new IOException("HTTP " + status);
            }
            connection.disconnect();
        } catch (Exception e) {
            error = e;
        }
        final int statusCode = status;
        final Header[] finalHeaders = responseHeaders;
        final byte[] responseBody = body;
        final Throwable failure = error;
        post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    handler.onSuccess(statusCode, finalHeaders, responseBody);
                } else {
                    handler.onFailure(statusCode, finalHeaders, responseBody, failure);
                }
                handler.onFinish();
            }
        });
    }

    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}

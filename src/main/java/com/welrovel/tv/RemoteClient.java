/*
 * Sends JSON requests to the device API and returns parsed responses, blocking the calling thread
 * through OkHttp's synchronous execute. The POST endpoints share post, which adds a bearer token
 * when one is given, turns a non-2xx status into an IOException carrying the status and body, and
 * parses the body as a JSONObject. deviceMessages and checkVersion follow the same pattern over
 * GET, and download returns raw bytes. Every URL is built from base(), so they all target the same
 * host.
 */
package com.welrovel.tv;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** OkHttp client for the device API. */
public final class RemoteClient {
    /**
     * Content type sent with every POST body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Base address of the device API: the api.base system property, read on every call. */
    private static String base() {
        // Being read on each call, a new value applies to the next request without recreating the
        // client.
        return System.getProperty("api.base", "https://api.example");
    }

    /**
     * Each RemoteClient builds its own OkHttpClient, with 10 s connect and 20 s read and write
     * timeouts.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    public JSONObject pairStart() throws Exception {
        JSONObject body = new JSONObject();
        body.put("platform", "android_tv");
        body.put("name", Build.MODEL == null ? "Android TV" : Build.MODEL);
        // A null token makes post omit the Authorization header, since pairing happens before any
        // token exists.
        return post("/v1/pair/start", body, null);
    }

    public JSONObject heartbeat(String deviceToken, JSONObject status) throws Exception {
        return post("/v1/device/heartbeat", status, deviceToken);
    }

    /** Unbinds this device. */
    public JSONObject unbind(String deviceToken) throws Exception {
        // An empty object is sent because post always needs a body to serialize.
        return post("/v1/device/unbind", new JSONObject(), deviceToken);
    }

    /** Requests a fresh pairing code. */
    public JSONObject refreshPairCode(String deviceToken) throws Exception {
        return post("/v1/device/pair-code", new JSONObject(), deviceToken);
    }

    /** Fetches pending messages for this device. */
    public JSONObject deviceMessages(String deviceToken) throws Exception {
        Request request = new Request.Builder()
                .url(base() + "/v1/device/messages")
                .header("Authorization", "Bearer " + deviceToken)
                .get()
                .build();
        // Try-with-resources closes the response. The body is read before the status check so that
        // error messages include the server's text.
        try (Response response = client.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ": " + text);
            // A body that is not a JSON object makes the constructor throw a JSONException.
            return new JSONObject(text);
        }
    }

    /** Downloads a file; paths not starting with "http" resolve against the API host. */
    public byte[] download(String downloadPath) throws Exception {
        // Absolute URLs are used as given, and other paths are appended to base(). No
        // Authorization header is sent.
        String url = downloadPath.startsWith("http")
                ? downloadPath : base() + downloadPath;
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            // A missing body counts as a failure, just like a non-2xx status.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            // The whole file is buffered in memory.
            return response.body().bytes();
        }
    }

    public JSONObject checkVersion(int currentCode) throws Exception {
        // The version code goes into the query string, so no request body is needed.
        String url = base() + "/v1/app/version?platform=android_tv&version_code=" + currentCode;
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + text);
            }
            return new JSONObject(text);
        }
    }

    private JSONObject post(String path, JSONObject body, String token) throws Exception {
        Request.Builder builder = new Request.Builder()
                .url(base() + path)
                .post(RequestBody.create(body.toString(), JSON));
        // A null token and an empty token both omit the header.
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + text);
            }
            return new JSONObject(text);
        }
    }
}

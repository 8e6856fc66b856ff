/*
 * Runs the app's HTTP calls on a shared thread pool and hands each result to a callback on that
 * worker thread. Every request goes through open, which joins the path to AppConfig.API_BASE_URL,
 * sets timeouts and the Accept header, and adds the session's bearer token when there is one. get,
 * postJson and multipart share json: it writes an optional body, reads the reply, and passes back
 * either the parsed object or an error message. download streams the reply into a cache file
 * instead. Replies of 400 or more become messages through error, which prefers the server's own
 * message field.
 */
package com.zaltenex.bpassociate;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client. Each request runs on a background thread against AppConfig.API_BASE_URL
 * with the stored session token, and its callback runs on that thread: callers post to the UI.
 */
public class ApiClient {
    /** Gets the parsed reply and a null error, or a null reply and the error message. */
    public interface JsonCallback { void done(JSONObject response, String error); }
    /** Gets the saved file, its mime type and file name and a null error, or nulls and the error. */
    public interface FileCallback { void done(File file, String mime, String name, String error); }
    /**
     * Runs on the worker thread when json writes the request, so multipart reads file content
     * there and not on the caller's thread.
     */
    private interface Body { void write(OutputStream out) throws IOException; }

    /**
     * A cached pool makes threads as needed and is shared by every ApiClient, so requests run
     * concurrently with no order between their callbacks.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private final Context context;

    /**
     * Keeping the application context means a client held past its screen does not keep that
     * Activity alive.
     */
    public ApiClient(Context c) { context = c.getApplicationContext(); }

    /**
     * A null content type and body make open leave output off, so the request stays a plain GET.
     */
    public void get(String path, JsonCallback cb) { POOL.execute(() -> json("GET", path, null, null, cb)); }

    public void postJson(String path, JSONObject body, JsonCallback cb) {
        POOL.execute(() -> json("POST", path, "application/json; charset=utf-8", out -> out.write(body.toString().getBytes(StandardCharsets.UTF_8)), cb));
    }

    /** Sends the fields and each Uri's bytes, under its map key, as multipart/form-data. */
    public void multipart(String path, Map<String, String> fields, Map<String, Uri> files, JsonCallback cb) {
        // The same random boundary goes into the Content-Type header and into every part delimiter
        // of the body.
        String boundary = "----bpa" + UUID.randomUUID().toString().replace("-", "");
        POOL.execute(() -> json("POST", path, "multipart/form-data; boundary=" + boundary, out -> {
            ContentResolver cr = context.getContentResolver();
            // Text fields are written before any file part, each as its own part ending in CRLF.
            for (Map.Entry<String, String> f : fields.entrySet())
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n");
            for (Map.Entry<String, Uri> f : files.entrySet()) {
                // When the resolver reports no type, the part falls back to
                // application/octet-stream.
                Uri uri = f.getValue(); String mime = cr.getType(uri);
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\"" + displayName(uri)
                        + "\"\r\nContent-Type: " + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n");
                // A null stream becomes an IOException, which json reports as "Network error:
                // Cannot read <uri>".
                try (InputStream in = cr.openInputStream(uri)) { if (in == null) throw new IOException("Cannot read " + uri); copy(in, out); }
                write(out, "\r\n");
            }
            // The closing delimiter, with its trailing "--", ends the multipart body.
            write(out, "--" + boundary + "--\r\n");
        }, cb));
    }

    /** The size the ContentResolver reports for the Uri, or -1 when it reports none. */
    public long fileSize(Uri uri) {
        String size = column(uri, OpenableColumns.SIZE);
        return size == null ? -1 : Long.parseLong(size);
    }

    /** Saves the reply's bytes under the cache folder "downloads", named as the server names the file. */
    public void download(String path, FileCallback cb) {
        POOL.execute(() -> {
            try {
                HttpURLConnection con = open("GET", path, null);
                // On an error status the error stream is read and reported, and no file is
                // created.
                if (con.getResponseCode() >= 400) { cb.done(null, null, null, error(con.getResponseCode(), read(con.getErrorStream()))); return; }
                // Parameters are dropped from the type: "application/pdf; charset=x" becomes
                // "application/pdf".
                String mime = con.getContentType() == null ? "application/octet-stream" : con.getContentType().split(";")[0].trim();
                String name = fileName(con.getHeaderField("Content-Disposition"), path);
                File dir = new File(context.getCacheDir(), "downloads");
                // mkdirs returns false when the folder already exists, so it is only called when
                // the folder is absent.
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("Download folder unavailable.");
                // A later download with the same name replaces the earlier file.
                File file = new File(dir, name);
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) { copy(in, out); }
                cb.done(file, mime, name, null);
            } catch (IOException e) { cb.done(null, null, null, "Network error: " + e.getMessage()); }
        });
    }

    private void json(String method, String path, String type, Body body, JsonCallback cb) {
        JSONObject reply; String err;
        try {
            HttpURLConnection con = open(method, path, type);
            // Chunked mode with length 0 uses the default chunk size and streams the body, so a
            // large upload is not held in memory first.
            if (body != null) { con.setChunkedStreamingMode(0); try (OutputStream out = con.getOutputStream()) { body.write(out); } }
            int code = con.getResponseCode();
            // For codes of 400 or more getInputStream throws, so the error stream is read instead;
            // a 2xx body that is not JSON ends in the generic catch as "Unexpected server reply.".
            String text = read(code >= 400 ? con.getErrorStream() : con.getInputStream());
            if (code >= 400) { reply = null; err = error(code, text); }
            else { reply = new JSONObject(text); err = null; }
        } catch (IOException e) { reply = null; err = "Network error: " + e.getMessage(); }
        catch (Exception e) { reply = null; err = "Unexpected server reply."; }
        // Whichever branch ran, reply and err are both set, so the callback is called once per
        // request.
        cb.done(reply, err);
    }

    private HttpURLConnection open(String method, String path, String type) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(AppConfig.API_BASE_URL + path).openConnection();
        // 15 seconds to connect and 60 seconds per read.
        con.setRequestMethod(method); con.setConnectTimeout(15000); con.setReadTimeout(60000);
        con.setRequestProperty("Accept", "application/json");
        // The token is read from the session on every request, so a login or logout counts from
        // the next call on.
        String token = new SessionManager(context).token();
        if (!token.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + token);
        // Output is enabled only when a body type is given.
        if (type != null) { con.setDoOutput(true); con.setRequestProperty("Content-Type", type); }
        return con;
    }

    /** The server's message, else the status; a 401 always names "Unauthorized". */
    private static String error(int code, String text) {
        String msg;
        // Looks for "message", then "error"; a body that is not JSON yields an empty message.
        try { JSONObject j = new JSONObject(text); msg = j.optString("message", j.optString("error", "")); } catch (Exception e) { msg = ""; }
        // For example, a 502 with an empty body gives "Request failed (HTTP 502).".
        if (msg.isEmpty()) msg = "Request failed (HTTP " + code + ").";
        // A 401 with "Token expired" gives "Unauthorized: Token expired"; one whose message
        // already has "unauthorized" in it is kept as it is.
        return code == 401 && !msg.toLowerCase().contains("unauthorized") ? "Unauthorized: " + msg : msg;
    }

    private String displayName(Uri uri) {
        String name = column(uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) name = uri.getLastPathSegment();
        // Falls back from the display name to the Uri's last path segment, then to "file".
        return name == null ? "file" : name;
    }

    /** One column of what the ContentResolver reports for the Uri, or null when it reports none. */
    private String column(Uri uri, String name) {
        // The cursor is closed by the try block, and any exception from the query counts as no
        // value.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{name}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) { }
        return null;
    }

    private static String fileName(String disposition, String path) {
        String name = "";
        // For `attachment; filename="pan.pdf"; size=3` the text after "filename=" loses its quotes
        // and is cut at the first ";", which leaves "pan.pdf".
        if (disposition != null && disposition.contains("filename=")) name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").split(";")[0].trim();
        // Slashes and backslashes become "_", so the name holds no path separator.
        name = name.replaceAll("[\\\\/]", "_");
        // With no usable header name, the file is named "document_" followed by the absolute hash
        // of the request path.
        return name.isEmpty() ? "document_" + Math.abs(path.hashCode()) : name;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, and that case reads as an empty body.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream s = in) { copy(s, out); }
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KB reads until read returns -1 or 0.
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private static void write(OutputStream out, String s) throws IOException { out.write(s.getBytes(StandardCharsets.UTF_8)); }
}

/*
 * Performs one HTTPS request per AsyncTask and returns the response body. The static execute
 * creates a fresh task, passes URL, body and method, and blocks on get() for the bytes, which it
 * turns into trimmed text; requestGET adds buildURL for a GET with an empty body. In the
 * background, loadFromNetwork calls sendRequest to open the connection and write any POST body,
 * then readResponseInputStream collects the reply.
 */
package com.torravik.cubiiobleremote;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

public class CubiioServerConnection extends AsyncTask<String, Void, byte[]> {
    Context context = null;
    public static String address;
    public static String code2;
    public static String mode;
    public static String page;

    private ProgressDialog pDialog = null;
    public static String URL_DOMAIN_NAME = "api.vendor.example";
    public static String URL_SERVER_PORT = "";

    public CubiioServerConnection(Context sContext) {
        context = sContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        System.out.println("onPreExecute()...");
    }

    @Override
    protected byte[] doInBackground(String... params) {
        try {
            System.out.println("CubiioServerConnection.doInBackground");
            for (String p : params) {
                System.out.println(p);
            }
            // Parameters are positional: URL, body, method; fewer than three throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            return loadFromNetwork(params[0], params[1], params[2]);
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        return null;
    }

    protected byte[] loadFromNetwork(String sURL, String jsonPostData, String method) throws IOException {
        System.out.println("CubiioServerConnection.loadFromNetwork");
        InputStream is = null;
        byte[] result = null;
        try {
            is = sendRequest(sURL, jsonPostData, method);
            result = readResponseInputStream(is, 4096);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return result;
    }

    static
    @NonNull
    protected byte[] readResponseInputStream(InputStream is, int maxLen) throws IOException, UnsupportedEncodingException {
        System.out.println("Reading InputStream");
        BufferedReader reader = null;
        // Decodes with the platform default charset and appends '\n' after every line, so "a\r\nb"
        // becomes "a\nb\n"; execute trims the trailing newline.
        reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder ans = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            ans.append(line);
            ans.append('\n');
        }

        is.close();
        return new String(ans).getBytes();
    }

    private InputStream sendRequest(String sURL, String jsonPostData, String method) throws IOException {
        URL url = new URL(sURL);
        // The method is compared in upper case, so "post" also sends a body; any other method
        // sends none.
        boolean isPOST = method.toUpperCase().equals("POST");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod(method.toUpperCase());
        conn.setDoInput(true);
        conn.setDoOutput(isPOST);
        // The JSON content type is set only for bodies starting with { or [, so a GET with an
        // empty body sends none.
        if (jsonPostData.startsWith("{") || jsonPostData.startsWith("[")) {
            conn.setRequestProperty("Content-type", "application/json");
        }
        // Starts the query
        conn.connect();
        if (isPOST) {
            BufferedWriter b = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            b.write(jsonPostData);
            b.flush();
            b.close();
        }
        return conn.getInputStream();
    }

    public static String buildURL(String path) {
        String url = String.format("https://%s%s%s", URL_DOMAIN_NAME, URL_SERVER_PORT, path);
        return url;
    }

    public static CubiioServerConnection createAnInstance(Context context) {
        return new CubiioServerConnection(context);
    }

    public static String requestGET(Context context, String suffix) throws InterruptedException, ExecutionException, Exception {
        String url = buildURL(suffix);
        String response = CubiioServerConnection.execute(context, url, "", "GET");
        return response;
    }

    public static String execute(Context context, String sURL, String jsonPostData, String method) throws InterruptedException, ExecutionException, Exception {
        // An AsyncTask instance runs only once, so each call builds a new one, and get() blocks
        // the caller until the request ends. A null result makes new String throw
        // NullPointerException.
        byte[] bytes = CubiioServerConnection.createAnInstance(context).execute(sURL, jsonPostData, method).get();
        String response = new String(bytes);
        System.out.println(response);
        return response.trim();
    }

    @Override
    protected void onPostExecute(byte[] result) {
    }

}

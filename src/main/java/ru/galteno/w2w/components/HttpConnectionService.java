/*
 * Sends POST requests and returns the server's reply as text: sendRequest form-encodes a parameter
 * map, and sendFile streams one file as multipart/form-data. Both use openConnection, which
 * applies serverUrl, the timeouts and an optional Bearer header, and readResponse, which reads
 * success and error bodies alike. IOExceptions are caught and come back as plain error strings, so
 * callers tell failures apart by the reply not parsing as JSON.
 */
package ru.galteno.w2w.components;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Отправка запросов на сервер. Все запросы идут методом POST. Ответ сервера возвращается строкой;
 * при ошибке сети возвращается строка, которая не является JSON.
 * Если задано системное свойство w2w.server (например http://127.0.0.1:18080), схема и хост
 * каждого адреса заменяются на него, путь и query остаются.
 */
public class HttpConnectionService {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public String sendRequest(String requestURL, HashMap<String, String> postDataParams, String bearer) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(requestURL, bearer);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = conn.getOutputStream();
            // The whole map goes into the body whatever its keys are; getPostDataString sets the
            // format.
            os.write(getPostDataString(postDataParams).getBytes("UTF-8"));
            os.flush();
            os.close();

            return readResponse(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return "Ошибка соединения с сервером: " + e.getMessage();
        } finally {
            // Runs on success and on failure, after the response text has been read.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Как sendRequest, но без соединения с Интернетом запрос не отправляется.
     */
    public String sendRequestCheckedInternetConnection(String requestURL, HashMap<String, String> postDataParams, String bearer, Context context) {
        // Offline, no request is attempted and this fixed text comes back, which callers parsing
        // JSON treat like a network error.
        if (!DeviceComponents.checkInternetConnection(context)) {
            return "Нет подключения к Интернету";
        }
        return sendRequest(requestURL, postDataParams, bearer);
    }

    /**
     * Отправка файла: multipart/form-data с одной частью fieldName.
     */
    public String sendFile(String requestURL, String fieldName, File file, String bearer) {
        String boundary = "----w2w" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = openConnection(requestURL, bearer);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // The part's delimiter line comes first, then its headers and a blank line, then the
            // raw file bytes, then CRLF and the closing delimiter with its trailing "--".
            os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            os.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"\r\n").getBytes("UTF-8"));
            os.write("Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8192-byte chunks, so the file is never held whole in memory.
            while ((len = fis.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            fis.close();
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            os.flush();
            os.close();

            return readResponse(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return "Ошибка соединения с сервером: " + e.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private HttpURLConnection openConnection(String requestURL, String bearer) throws IOException {
        URL url = new URL(serverUrl(requestURL));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(TIMEOUT);
        conn.setConnectTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // токен передается, только если он есть
        if (bearer != null && !bearer.equals("")) {
            conn.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        return conn;
    }

    // подмена схемы и хоста адресом из w2w.server
    private String serverUrl(String requestURL) throws IOException {
        String server = System.getProperty("w2w.server");
        if (server == null || server.equals("")) {
            return requestURL;
        }
        // getFile keeps path and query: a request to /api/account/login?x=1 becomes the property
        // value followed by /api/account/login?x=1, and a property ending in a slash gives a
        // double slash.
        return server + new URL(requestURL).getFile();
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        // Codes below 400 read the normal stream and others the error stream, so a 4xx or 5xx body
        // is returned like a normal reply; with no error body the text is "Ошибка сервера: " plus
        // the code.
        InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (is == null) {
            return "Ошибка сервера: " + conn.getResponseCode();
        }
        StringBuilder response = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        char[] buffer = new char[8192];
        int len;
        while ((len = br.read(buffer)) != -1) {
            response.append(buffer, 0, len);
        }
        br.close();
        return response.toString();
    }

    private String getPostDataString(HashMap<String, String> params) throws IOException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // Both key and value are URL-encoded, and a null value becomes empty: {"nfc_card_id":
            // "12 3"} gives nfc_card_id=12+3. HashMap iteration sets the order of the pairs, which
            // are joined by &.
            result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}

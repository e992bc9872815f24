/*
 * Sends a multipart/form-data POST over HttpURLConnection and streams each part as soon as it is
 * added. The constructor configures the connection, signs it with ApiClient.getSign over the query
 * parameters of the URL, and opens the output stream, so the request is under way from
 * construction. Callers then add form fields and file parts and must end with finish, which writes
 * the closing boundary, reads a 200 response and disconnects. Text goes through the PrintWriter
 * and file bytes go straight to the underlying stream, so the writer is flushed before raw bytes
 * follow.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

import okhttp3.internal.Util;

public class MultipartUploader {

    /**
     * A file part reports progress only after at least another 5 percent of its bytes have been
     * written.
     */
    private static float PROGRESS_STEP = 0.05f;
    private ProgressFileBody.ProgressListener listener;

    private static String CHARSET = "UTF-8";

    private HttpURLConnection connection;
    private PrintWriter writer;
    private OutputStream outputStream;

    public MultipartUploader(String requestURL, ProgressFileBody.ProgressListener listener) throws IOException {

        this.listener = listener;
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        // 60 * 1000 * 10 ms is ten minutes, for both connect and read.
        connection.setConnectTimeout(60 * 1000 * 10);
        connection.setReadTimeout(60 * 1000 * 10);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Chunked streaming in 1024-byte chunks avoids needing the total length before writing
        // starts.
        connection.setChunkedStreamingMode(1024);
        // The boundary "*****" here must match the delimiter lines written by addFormField,
        // addFilePart and finish.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
        connection.setRequestProperty("User-Agent", "FreePrints");
        connection.setRequestProperty("Uploading", "httpurlconnection");
        connection.setRequestProperty("Connection", "close");

        // sign request url
        HashMap<String, String> paras = urlGetParameters(requestURL);
        // Unlike ApiClient's URL-based getSign, every parsed query parameter goes into the
        // signature.
        String sign = ApiClient.getSign(paras);
        if (!TextUtils.isEmpty(sign)) {
            connection.setRequestProperty("_sign", sign);
        }

        // Getting the output stream connects, so all headers must be set before this line.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
    }

    /**
     * Takes the text after the last "?" (the whole string if there is none) and keeps only pieces
     * with exactly two "="-separated parts, so "flag" and "a=" are dropped. Values are
     * URL-decoded, falling back to the raw text, and a repeated key keeps its last value;
     * "h/x?_device=a%2Fb&flag" gives {_device=a/b}.
     */
    public HashMap<String, String> urlGetParameters(String urlPath) {
        HashMap<String, String> paras = new HashMap<>();
        if ( TextUtils.isEmpty(urlPath)) {
            return paras;
        }

        String[] urlParts = urlPath.split("\\?");
        String[] prams = urlParts[urlParts.length - 1].split("&");
        for (int i = 0; i < prams.length; i++) {
            String[] param = prams[i].split("=");
            if ((param.length == 2)) {
                String key = param[0];
                String value;
                try {
                    value = URLDecoder.decode(param[1], "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    value = param[1];
                }
                paras.put(key, value);
            }
        }

        return paras;
    }

    /**
     * Adds a form field to the request
     *
     * @param name
     *            field name
     * @param value
     *            field value
     */
    public void addFormField( String name, String value) {
        // Each part is a boundary line, its headers, a blank line, the value and a closing CRLF.
        writer.append("--*****").append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + CHARSET).append(
                "\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file field to the request
     *
     * @param fieldName
     *            name attribute in field tag for server to get this part
     * @param uploadFile
     *            a File to be uploaded
     * @throws IOException
     */
    public void addFilePart( String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--*****").append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Flushing here puts the part headers on the stream before the raw file bytes written
        // below.
        writer.flush();

        long fileLength = uploadFile.length();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            long total = 0;
            float lastProgress = 0f;
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                total += bytesRead;
                // With 4096-byte reads of a 1,000,000-byte file, the first report comes after 13
                // reads at 53,248 bytes, i.e. 0.053. An empty file never enters the loop, and no
                // final 1.0 is sent.
                float currentProgress = (float) total / fileLength;
                if (listener != null && currentProgress - lastProgress >= PROGRESS_STEP) {
                    lastProgress = currentProgress;
                    listener.transferred(lastProgress);
                }
            }
            outputStream.flush();
        } finally {
            Util.closeQuietly(inputStream);
        }
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Finish the request and get response
     *
     * @return the response body
     * @throws IOException
     */
    public String finish() throws IOException {
        // The closing boundary ends the multipart body; closing the writer closes the output
        // stream under it.
        writer.append("--*****--").append("\r\n");
        writer.flush();
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        // Only 200 counts as success; any other status, other 2xx codes included, throws
        // IOException.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with "\n", so CRLF endings are normalized and the result
                    // ends with a newline.
                    respStr.append(line);
                    respStr.append("\n");
                }

                return respStr.toString();
            } finally {
                reader.close();
                Util.closeQuietly(outputStream);
                connection.disconnect();
            }
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
    }
}

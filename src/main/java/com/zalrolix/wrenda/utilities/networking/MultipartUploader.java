package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.zalrolix.wrenda.DeepLinkController;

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

import okhttp3.internal.Util;

/*
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 */
public class MultipartUploader {

	/**
	 * Streams one multipart/form-data POST. Call addFormField or addFilePart any number of times,
	 * then call finish exactly once.
	 */
	private HttpURLConnection connection;
	private OutputStream outputStream;
	private PrintWriter writer;
    private static String CHARSET = "UTF-8";
    private static float PROGRESS_STEP = 0.05F;
    private FileRequestBody.ProgressListener progressListener;

    /**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * @param requestUrl
	 * @throws IOException
	 */
    public MultipartUploader(String requestUrl, FileRequestBody.ProgressListener listener) throws IOException {
        this.progressListener = listener;
        URL url = new URL(requestUrl);
        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        // Connect and read timeouts are 10 minutes each (600000 ms).
        connection.setConnectTimeout(10*60*1000);
        connection.setReadTimeout(10*60*1000);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Chunked streaming sends the body without a known total length and avoids buffering the
        // whole file in memory.
        connection.setChunkedStreamingMode(1024);
        // The fixed boundary "*****" must match the "--*****" delimiters written below. Part
        // content that contains it would break parsing.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
        connection.setRequestProperty("User-Agent", "FreePrints");
        connection.setRequestProperty("Uploading", "httpurlconnection");
        connection.setRequestProperty("Connection", "close");
        // The signature is computed from the URL's query parameters and sent only when it is
        // non-empty.
        String sign = ApiClient.getSign(DeepLinkController.urlGetParameters(requestUrl));
        if (!TextUtils.isEmpty(sign)) {
            connection.setRequestProperty("_sign", sign);
        }

        // Opening the output stream here starts the request, so all headers must be set before
        // this point.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
	}

	/**
	 * Adds a form field to the request
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField(String name, String value) {
		writer.append("--*****").append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
				.append("\r\n");
		writer.append("Content-Type: text/plain; charset=" + CHARSET).append(
				"\r\n");
		writer.append("\r\n");
		writer.append(value).append("\r\n");
		writer.flush();
    }

	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile)
			throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--*****").append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName
						+ "\"; filename=\"" + fileName + "\"")
				.append("\r\n");
		writer.append(
				"Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
				.append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		writer.flush();

        // Raw file bytes go straight to outputStream. The writer is flushed first so that the part
        // headers come before the data.
        final long contentLen = uploadFile.length();
		FileInputStream inputStream = new FileInputStream(uploadFile);
        float lastProgress = 0.0F;
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            long uploadedBytes = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                uploadedBytes += bytesRead;
                // A zero-length file gives no iterations, so no progress is reported. Example:
                // 1000 of 4000 bytes gives 0.25, reported because it is at least 0.05 above the
                // last value.
                float progress = ((float) uploadedBytes / contentLen);
                if (this.progressListener != null && (progress - lastProgress >= PROGRESS_STEP)) {
                    this.progressListener.transferred(progress);
                    lastProgress = progress;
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
	 * Completes the request and receives response from the server.
	 * @return the response body in case the server returned
	 * status OK, otherwise an exception is thrown.
	 * @throws IOException
	 */
	public String finish() throws IOException {
		// The closing delimiter "--*****--" ends the multipart body.
		writer.append("--*****--").append("\r\n");
		writer.flush();
		writer.close();

		// checks server's status code first
		int status = connection.getResponseCode();
		// Only 200 returns the body, with each line followed by "\n". Any other status throws, and
		// the connection stays open in that case.
		if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
			try {
                StringBuilder sb = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    sb.append(line);
                    sb.append("\n");
                }
                return sb.toString();
			}finally{
                reader.close();
                Util.closeQuietly(outputStream);
                connection.disconnect();
			}
		} else {
			throw new IOException("Server returned non-OK status: " + status);
		}
	}
}

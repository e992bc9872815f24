/*
 * Wraps HttpURLConnection for the library's network calls: fetching JSON, downloading to a file or
 * stream, posting parameters, and building failure objects. Every request opens its connection
 * through createConnection, which percent-encodes the URL, adds Firebase performance
 * instrumentation and sets timeouts. The plain GET helpers follow up to five 3xx redirects via the
 * Location header. JSON-returning methods give either null or handleJsonException's failure object
 * when a request fails. The app version name is looked up once and cached in a static field.
 */
package com.zalrolix.fplib.b;

import android.content.pm.PackageInfo;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.clouddrive.IHttpErrorReciever;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class HttpUtils {
	private static final String logTag = HttpUtils.class.getSimpleName();
	private static String cachedVersionName = null;

	/**
	 * Field names written into the failure object built by handleJsonException.
	 */
	public static String resultKey = "result";
	public static String messageKey = "message";
	public static String reasonKey = "reason";
	public static String networkErrorKey = "network_error";
	public static String frserverErrorKey = "frserver_error";
	public static String sessionExpiredKey = "action.session.key.expired";

	/**
	 * Downloads the given URL into a local file.
	 *
	 * @return true on success, false on any error
	 */
	public static boolean pull(String aUrl, String aFilename) {
		// Both streams start null so the finally block closes whichever were opened, even when the
		// download throws part way.
		InputStream is = null;
		FileOutputStream os = null;
		try {
			is = getStreamFromNetwork(aUrl);
			os = new FileOutputStream(aFilename);
			IoUtils.copyStream(is, os, null);
			// Flushing and closing inside the try lets a write error produce false; the later
			// silent close acts on an already closed stream.
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from a bad URL to an unwritable path, returns false; a file opened
			// before the error may be left partially written.
			return false;
		} finally {
			IoUtils.closeSilently(is);
			IoUtils.closeSilently(os);
		}
		return true;

	}


	/**
	 * Opens the URL, following up to 5 redirects.
	 */
    protected static InputStream getStreamFromNetwork(String url) throws IOException {
        HttpURLConnection connection = createConnection(url);
        int redirectCount = 0;
        // Integer division picks out the 3xx family: 302 / 100 == 3, so a new connection is opened
        // at the Location target. After five hops the loop stops and the last connection is read
        // even if it redirects again.
        while (connection.getResponseCode() / 100 == 3 && redirectCount < 5) {
            String location = connection.getHeaderField("Location");
            connection = createConnection(location);
            redirectCount++;
        }
        // For a 4xx or 5xx status getInputStream throws, so only successful bodies are returned;
        // getStreamContainErrorFromNetwork is the variant that reads error bodies.
        InputStream stream = new BufferedInputStream(connection.getInputStream(), 32 * 1024);
        return stream;
    }

    protected static HttpURLConnection createConnection(String url) throws IOException {
        // Characters in the allow list, including / ? & = and %, stay as they are, so existing
        // escapes are kept; others are escaped, e.g. a space becomes %20.
        url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        URL actualUrl = new URL(url);
        // The cast relies on the instrumented wrapper still being an HttpURLConnection.
        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(actualUrl.openConnection());
        // Milliseconds: 5 s to connect, 20 s of silence allowed between reads.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        return connection;
    }

	/**
	 * Returns null on any failure, including an error status or a body that is not a JSON object;
	 * fromStream closes the stream.
	 */
	public static JSONObject get(String aUrl) {
		try {
			InputStream is = getStreamFromNetwork(aUrl);
			String jsonString = fromStream(is);
			return new JSONObject(jsonString);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Unlike get, a JSON body sent with an error status is parsed and returned too.
     */
    public static JSONObject getContainsError(String aUrl) {
        try {
            InputStream is = getStreamContainErrorFromNetwork(aUrl);
            String jsonString = fromStream(is);
            return new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Like getStreamFromNetwork, but returns the error stream for non-200 responses.
	 */
    protected static InputStream getStreamContainErrorFromNetwork(String url) throws IOException {
    	
        HttpURLConnection connection = createConnection(url);
        int redirectCount = 0;
        while (connection.getResponseCode() / 100 == 3 && redirectCount < 5) {
            String location = connection.getHeaderField("Location");
            connection = createConnection(location);
            redirectCount++;
        }

        InputStream stream = null;
        // Only exactly 200 counts as success here; a 201 or 204 also goes to the error-stream
        // branch.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            stream = new BufferedInputStream(connection.getInputStream(), 32 * 1024);
        } else {
            stream = new BufferedInputStream(connection.getErrorStream(), 32 * 1024);
        }
        return stream;
    }

    /**
     * Delegates to getContainsError; a null from that call is passed through unchanged.
     */
    public static JSONObject dejsonContaineErrorResponse(String aUrl){
    	JSONObject retObj = null;
    	try{
    		retObj = getContainsError(aUrl);
    	}catch (Exception e){
			Logger.e(logTag, e.toString());
			retObj = handleJsonException();
    	}
    	return retObj;
    }

	/**
	 * Reads the whole stream in 1024-char chunks with the default charset; closing the reader in
	 * finally also closes the given stream.
	 */
	public static String fromStream(InputStream aIS) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(aIS));
		StringBuilder out = new StringBuilder();
		try {
			char[] buffer = new char[1024];
			int len;
			while ((len = reader.read(buffer)) != -1) {
				out.append(buffer, 0, len);
			}
			return out.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * Sends a GET with an OAuth authorization header and parses the body. On failure it returns
	 * handleJsonException's failure object, not null. Once created, the connection is disconnected
	 * in finally.
	 */
	public static JSONObject get_snapfish(String aUrl, String aAccessToken, IHttpErrorReciever aRecv) {
		HttpURLConnection connection = null ;

		try {

			connection = createConnection(aUrl);
			connection.setRequestProperty("Authorization", "OAuth " + aAccessToken);
			connection.setRequestMethod("GET");
	        connection.connect();

			String jsonString = fromStream(connection.getInputStream());
			return new JSONObject(jsonString);

		} catch (Exception e) {
			e.printStackTrace();
			if (aRecv != null && connection != null){
				try {
					// Reading the status can itself throw when no response arrived; that is caught
					// below and only printed.
					int errcode = connection.getResponseCode();
					// The modulo test admits 5xx codes: 503 % 500 = 3 passes, while 404 % 500 =
					// 404 does not, so only 400, 401 and 5xx reach the receiver.
					if (errcode == 401 || errcode == 400 || (errcode % 500) < 100){
						aRecv.OnHttpError(errcode, connection.getResponseMessage());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return handleJsonException();
		} finally {
			if (connection != null){
				connection.disconnect();
			}
		}
	}

	public static InputStream download_clouddrive(String aUrl, String aAccessToken, IHttpErrorReciever aRecv){
		HttpURLConnection connection = null ;

		try {

			connection = createConnection(aUrl);
			// Same flow as get_snapfish but with a Bearer token, returning the raw stream instead
			// of parsed JSON.
			connection.setRequestProperty("Authorization", "Bearer " + aAccessToken);
			connection.setRequestMethod("GET");
	        connection.connect();

			// On success the connection is left open so the caller can read the returned stream.
			InputStream stream = connection.getInputStream();
			// Clearing the local reference stops the finally block from calling disconnect, which
			// would close the stream being returned.
			connection = null;
			return stream;

		} catch (Exception e) {
			e.printStackTrace();
			if (aRecv != null && connection != null){
				try {
					int errcode = connection.getResponseCode();
					if (errcode == 401 || errcode == 400 || (errcode % 500) < 100){
						Logger.e("get_clouddrive", "error_code = " + errcode);
						// Unlike get_snapfish, the receiver gets the exception's message rather
						// than the HTTP response message.
						aRecv.OnHttpError(errcode, e.getMessage());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// Callers must check for null; a returned stream is theirs to close.
			return null;
		} finally {
			if (connection != null){
				connection.disconnect();
			}
		}
	}

	/**
	 * POSTs the parameters as a form-style body and parses the JSON reply; returns null on any
	 * failure.
	 */
	public static JSONObject ask(String aUrl, HashMap<String, String> aParams) {
		try {
			HttpURLConnection connection = createConnection(aUrl);
			connection.setRequestMethod("POST");
			StringBuilder bf = new StringBuilder();
			// Each pair is prefixed with &, so {a=1, b=2} gives "&a=1&b=2", ordered by HashMap
			// iteration.
			for (String key : aParams.keySet()) {
				bf.append("&");
				bf.append(key);
				bf.append("=");
				bf.append(aParams.get(key));
			}
			connection.getOutputStream().write(bf.toString().getBytes());
			String jsonString = fromStream(connection.getInputStream());
			return new JSONObject(jsonString);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getVersionName() {
		// The default is stored before the lookup, so if the lookup throws, "0.1.0" stays cached
		// for every later call.
		if (cachedVersionName == null) {
			cachedVersionName = "0.1.0";
			try {
				PackageInfo pInfo = LibManager
						.getInstance()
						.getContext()
						.getPackageManager()
						.getPackageInfo(
								LibManager.getInstance().getContext()
										.getPackageName(),
								16384);
				// A null versionName leaves the cache null, so the next call looks it up again.
				cachedVersionName = pInfo.versionName;
			} catch (Exception e) {
			}
		}
		return cachedVersionName;
	}

	/**
	 * Builds a failure result describing either a network error or a server error.
	 */
	public static JSONObject handleJsonException(){
		// Starts as an empty object, which is what comes back if building the failure object
		// throws.
		JSONObject retObj = new JSONObject();		
		try{
			JSONObject errorObj;
			// The branch depends on connectivity at the moment of the call. Offline gives
			// {result:false, network_error:true, message, reason}; otherwise frserver_error is set
			// instead. Message and reason hold the same localized text.
			if (!CommonUtils.isNetworkAvailable(LibManager.getInstance().getContext()))
			{
				errorObj = new JSONObject();
				errorObj.put(resultKey, false);
				errorObj.put(networkErrorKey, true);
				String msg = LibManager.getInstance().getContext().getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
				errorObj.put(messageKey, msg);
				errorObj.put(reasonKey, msg);
			}
			else
			{
				errorObj = new JSONObject();
				errorObj.put(resultKey, false);
				errorObj.put(frserverErrorKey, true);
				String msg = LibManager.getInstance().getContext().getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
				errorObj.put(messageKey, msg);
				errorObj.put(reasonKey, msg);
			}
			retObj = errorObj;
		}catch(Exception e){
			e.printStackTrace();
		}

		return retObj;		
	}
}

/*
 * Static helpers for HTTP work over HttpURLConnection. They fetch bytes or JSON, follow redirects,
 * send authenticated GETs to cloud services, post forms and upload photos as multipart requests.
 * Most connections come from createConnection, which percent-encodes the URL, wraps the connection
 * for Firebase performance monitoring and sets the default timeouts. getStreamFromNetwork and its
 * error-aware twin then follow up to five redirect hops on top of that. Failures are mostly
 * swallowed: the JSON methods return null or the fallback from handleJsonException, which marks
 * the result false and tells a network outage apart from a server error. The class also caches the
 * app version name and uploads cover thumbnails hashed over their last 4096 bytes.
 */
package com.zalrolix.wrenda.helper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.clouddrive.IHttpErrorReciever;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.FileRequestBody;
import com.zalrolix.wrenda.utilities.networking.MultipartUploader;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class HttpHelper {
    private static final String TAG = HttpHelper.class.getSimpleName();

	/**
	 * Milliseconds: 5 s to establish a connection and 20 s of read silence, applied by
	 * createConnection to each connection it makes.
	 */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5000;
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 20000;

	/**
	 * Redirect hops to follow before the loops stop and read whatever the last connection answers.
	 */
	protected static final int MAX_REDIRECT_COUNT = 5;
	/**
	 * Uri.encode leaves these characters untouched in createConnection. Because ':', '/', '?',
	 * '&', '=' and '%' stay as they are, a whole URL keeps its structure and one that is already
	 * percent-encoded is not encoded twice, while spaces and other characters still get encoded.
	 */
	protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
	/**
	 * 32 * 1024 = 32768 bytes, the buffer for the BufferedInputStream wrappers returned below.
	 */
	protected static final int BUFFER_SIZE = 32 * 1024; // 32 Kb

	/**
	 * Downloads imgURL into destFile. Returns true only when the copy, flush and close all
	 * succeed; any exception is printed and yields false.
	 */
	public static boolean pull(String imgURL, String destFile) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getStreamFromNetwork(imgURL);
			os = new FileOutputStream(destFile);
			IoUtils.copyStream(is, os, null);
			os.flush();
			os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			IoUtils.closeSilently(is);
			IoUtils.closeSilently(os);
		}
	}

	/**
	 * Fetches the body at url as one string. Lines are joined without their line breaks and the
	 * result is trimmed, so "abc\n def\n" yields "abc def". Returns "" on any failure.
	 */
	public static String getDebugMenuPW(String url) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.connect();
			inputStream = getStreamFromNetwork(url);

			reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String result = sb.toString().trim();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			IoUtils.closeSilently(inputStream);
			IoUtils.closeSilently(reader);
			// disconnect has its own try because connection stays null when the URL fails to
			// parse, and the resulting exception must not escape the finally block.
			try {
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A status such as 302 gives 302 / 100 == 3, so the Location header is opened as a fresh
	 * connection, up to MAX_REDIRECT_COUNT times. The body is read from the final connection's
	 * input stream, which throws an IOException for error statuses, so callers never see an error
	 * body through this path.
	 */
	protected static InputStream getStreamFromNetwork(String imgURL) throws IOException {
		HttpURLConnection conn = createConnection(imgURL);
		int redirectCount = 0;
		while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
			conn = createConnection(conn.getHeaderField("Location"));
			redirectCount++;
		}
		InputStream imageStream = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);

		return imageStream;
	}

	/**
	 * Builds the connection without connecting, so callers can still set the request method and
	 * headers before use.
	 */
	protected static HttpURLConnection createConnection(String url) throws IOException {
		String encodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
		HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(encodedUrl).openConnection());
		conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
		conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
		return conn;
	}

	/**
	 * Returns the body parsed as a JSON object, or null on any failure, including an error status
	 * or a body that is not a JSON object.
	 */
	public static JSONObject get(String imgURL_URL) {
		JSONObject json = null;
		try {
			InputStream is = getStreamFromNetwork(imgURL_URL);
			String buff = fromStream(is);
			json = new JSONObject(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Like get, except that an error response's body is parsed as well, so a JSON error message
	 * from the server reaches the caller; still null on failure.
	 */
	public static JSONObject getContainsError(String imgURL_URL) {
		JSONObject json = null;
		try {
			InputStream is = getStreamContainErrorFromNetwork(imgURL_URL);
			String buff = fromStream(is);
			json = new JSONObject(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Redirect handling matches getStreamFromNetwork. Only a final status of exactly 200 reads the
	 * normal stream; any other status, e.g. 201, 404 or 500, reads getErrorStream instead.
	 */
	protected static InputStream getStreamContainErrorFromNetwork(String imgURL) throws IOException {
		HttpURLConnection conn = createConnection(imgURL);
		int redirectCount = 0;
		while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
			conn = createConnection(conn.getHeaderField("Location"));
			redirectCount++;
		}
		InputStream imageStream;
		if (conn.getResponseCode() == 200) {
			imageStream = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
		} else {
			imageStream = new BufferedInputStream(conn.getErrorStream(), BUFFER_SIZE);
		}

		return imageStream;
	}

	/**
	 * Returns getContainsError's result; the handleJsonException fallback is used only if that
	 * call throws, so a null from it passes through unchanged.
	 */
	public static JSONObject dejsonContaineErrorResponse(String url) {
		JSONObject json;
		try {
			json = getContainsError(url);
		} catch (Exception exp) {
			PhotoBookLogger.error(exp.toString());
			json = handleJsonException();
		}

		return json;
	}

	/**
	 * Resolves where a link finally lands after up to MAX_REDIRECT_COUNT hops. The result is the
	 * last connection's URL in its encoded form, or null on any exception.
	 */
	public static String getRedirectURL(String urlStr) {
		String realurlstr = null;
		URL url = null;
		HttpURLConnection conn = null;
		try {
			conn = createConnection(urlStr);
			int redirectCount = 0;
			while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
				conn = createConnection(conn.getHeaderField("Location"));
				redirectCount++;
			}
			url = conn.getURL();
			realurlstr = url.toString();
			conn.disconnect();
		} catch (Exception e2) {
			return null;
		}
		return realurlstr;
	}

	/**
	 * Reads the whole stream as text in 1024-char chunks using the platform default charset. The
	 * finally block closes the reader, and with it the stream, even when reading fails.
	 */
	public static String fromStream(InputStream is) throws IOException {
		Reader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		try {
			char[] buff = new char[1024];
			int i = 0;
			while ((i = reader.read(buff)) != -1) {
				sb.append(buff, 0, i);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Sends a GET with an "OAuth <token>" header. On failure the callback is told only about 400,
	 * 401 and codes whose remainder by 500 is below 100: 503 % 500 = 3 passes, while 404 stays 404
	 * and is skipped. The method then returns the handleJsonException fallback instead of null.
	 */
	public static JSONObject get_snapfish(String imgURL, String oauth,
			IHttpErrorReciever onErrorCallback) {
		JSONObject json = null;
		HttpURLConnection connection = null;
		try {
			connection = createConnection(imgURL);
			connection.setRequestProperty("Authorization", "OAuth " + oauth);
			connection.setRequestMethod("GET");
			connection.connect();

			String buff = fromStream(connection.getInputStream());
			json = new JSONObject(buff);
		} catch (Exception e) {
			e.printStackTrace();
			if (connection!=null && onErrorCallback != null) {
				try {
					// getResponseCode is queried again inside the catch and can itself throw, e.g.
					// when no response arrived; the inner catch absorbs that.
					int error_code = connection.getResponseCode();
					if(error_code == 401 || error_code == 400  || (error_code % 500) < 100)
						onErrorCallback.OnHttpError(error_code,
								connection.getResponseMessage());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			json = handleJsonException();
		} finally {
			if(connection != null)
				connection.disconnect();
		}
		return json;
	}
	
	/**
	 * Follows the same flow and error filter as get_snapfish, but with a "Bearer" token, and it
	 * logs the code before notifying the callback.
	 */
	public static JSONObject get_clouddrive(String url, String accesstoken,
			IHttpErrorReciever onErrorCallback) {
		JSONObject json = null;
		HttpURLConnection connection = null;
		
		try {
			connection = createConnection(url);
			connection.setRequestProperty("Authorization", "Bearer " + accesstoken);
			connection.setRequestMethod("GET");
			connection.connect();
			
			String buff = fromStream(connection.getInputStream());
			json = new JSONObject(buff);		
			
		} catch (Exception e) {
			e.printStackTrace();
			if (connection != null && onErrorCallback != null) {
				try {
					
					int error_code = connection.getResponseCode();
					if(error_code == 401 || error_code == 400  || (error_code % 500) < 100) {
						Logger.error("get_clouddrive", "error_code = " + error_code);
						onErrorCallback.OnHttpError(error_code,
								connection.getResponseMessage());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			json = handleJsonException();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return json;
    }
	
	/**
	 * The connection is left open when a stream is returned, and is closed by closing that
	 * stream. On failure it is disconnected and null is returned.
	 */
	public static InputStream download_clouddrive(String url, String accesstoken,
			IHttpErrorReciever onErrorCallback) {
		HttpURLConnection connection = null;
		InputStream  inputstream = null;
		try {
			connection = createConnection(url);
			connection.setRequestProperty("Authorization", "Bearer " + accesstoken);
			connection.setRequestMethod("GET");
			connection.connect();
			
			inputstream = connection.getInputStream();
			
		} catch (Exception e) {
			e.printStackTrace();
			if (connection != null && onErrorCallback != null) {
				try {
					int error_code = connection.getResponseCode();
					if(error_code == 401 || error_code == 400  || (error_code % 500) < 100) {
						Logger.error("get_clouddrive", "error_code = " + error_code);
						// Unlike the JSON variants, the callback here receives the exception
						// message rather than the server's response message.
						onErrorCallback.OnHttpError(error_code, e.getMessage());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			if (connection != null && inputstream == null) {
				connection.disconnect();
			}
		}
		return inputstream;
    }

	/**
	 * POSTs postParam as a form body and parses the response as JSON; returns null on any failure.
	 */
	public static JSONObject ask(String imgURL,
			HashMap<String, String> postParam) {
		JSONObject json = null;
		try {
			HttpURLConnection connection = createConnection(imgURL);
			connection.setRequestMethod("POST");

			StringBuilder sb = new StringBuilder();
			// Each pair is written as "&key=value" with key and value URL-encoded, so the body
			// starts with '&'.
			for (String key : postParam.keySet()) {
				sb.append("&" + Uri.encode(key) + "=" + Uri.encode(postParam.get(key)));
			}

			OutputStream os = connection.getOutputStream();
			os.write(sb.toString().getBytes());

			String buff = fromStream(connection.getInputStream());
			json = new JSONObject(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Writes the bitmap to a temporary JPEG among the book's cover files and uploads it
	 * asynchronously. The book's UUID serves as both the uploaded file name stem and the CartID. A
	 * null photoBook is logged and ignored.
	 */
	public static void uploadCoverThumbnail(Bitmap coverThumbnail, final PhotoBook photoBook) {
		if(photoBook == null) {
            Logger.error(HttpHelper.class.getSimpleName(), "uploadCoverThumbnail: photobook == null");
            return;
        }

		String fileName = photoBook.getCoverThumbnailFilePath(photoBook.getUUID() + "_temp_cover_image");
		CommonUtils.convertBitmapToJpgFile(coverThumbnail, fileName);
		final HashMap<String, String> requestDataMap = new HashMap<>();
		requestDataMap.put("fileName", photoBook.getUUID() + ".jpg");
		requestDataMap.put("CartID", photoBook.getUUID());
		final File file = new File(fileName);
		requestDataMap.put("fileSize", "" + file.length());
		// The hash covers only the file's last 4096 bytes, which the "md5_4096" hash type names.
		// If hashing fails, this field is the empty string.
		requestDataMap.put("hash", handleMD5String(fileName));
		requestDataMap.put("hashType", "md5_4096");

		HashMap<String, File> filesMap = new HashMap<>();
		filesMap.put("Filedata", file);

		// The callback runs later. Only success sets the uploaded flag and deletes the temporary
		// file, so a failed upload leaves the JPEG on disk and the flag unset.
		PhotoBookAPI.getsInstance().uploadTempCoverImage(requestDataMap, filesMap, new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject response) {
				Logger.debug(TAG, "onSuccess: response = " + response);
				photoBook.setTempCoverUploaded(true);
				if(file != null && file.exists()) {
					file.delete();
				}
			}

			@Override
			public void onFailed(JSONObject json) {
				Logger.error(TAG,"onFailed: json == " + json);
			}
		});
	}

	/**
	 * Returns the MD5 of the file's tail via HashUtils, or "" on any failure. The stream is closed
	 * here once hashing is done.
	 */
	private static String handleMD5String(String filePath){
		FileInputStream fileInputStream = null;
		String md5_val = "";
		try {
			fileInputStream = new FileInputStream(filePath);
			md5_val = HashUtils.getStreamHash(geStreamtLast4K(fileInputStream));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return md5_val;
	}

	/**
	 * Positions fis at its last 4096 bytes, using available() as the remaining length. A
	 * 10000-byte file skips 5904 bytes, while a file of 4096 bytes or fewer stays at its start and
	 * is hashed whole. Returns null if available or skip throws.
	 */
	private static InputStream geStreamtLast4K(FileInputStream fis) {
		try {
			int adjust = fis.available() - 4096;
			if(adjust > 0){
				fis.skip(adjust);
			}
			return fis;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Cached version name; it stays null until getVersionName first runs.
     */
    private static String sVersionName = null;

    /**
     * The "0.1.0" default is assigned before the lookup, so a failed package query still leaves a
     * value that is cached and returned on later calls.
     */
    public static String getVersionName()
    {
        if (sVersionName == null)
        {
            sVersionName = "0.1.0";

            try
            {
                PackageInfo pInfo = null;
                pInfo = PurpleRainApp.getLastInstance().getPackageManager().getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
                sVersionName = pInfo.versionName;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return sVersionName;
    }
    
    public static String kResponseResult = "result";
    public static String kResponseMessage = "message";
    public static String kFailReason = "reason";

	public static String kRepNetworkUnavailable = "network_error";
	public static String kRepFPServerUnavailable = "frserver_error";
    /**
     * Action of the local broadcast that dejsonResponse sends when the server reports error 3.
     */
    public static String kActionSessionKeyExpired = "action.session.key.expired";
	
	/**
	 * Fetches JSON through get and reads its "error" field. A value of 3 triggers a local
	 * broadcast carrying the "email" field when present, and the JSON is still returned to the
	 * caller. When get returns null, optInt throws and the catch substitutes the
	 * handleJsonException fallback.
	 */
	public static JSONObject dejsonResponse(String url)
	{
		JSONObject json = null;
        try
        {
            json = get(url);
            int error = json.optInt("error");
            if (error == 3) {
                // The session key is no longer valid, notify listeners.
                
                Intent intent = new Intent(kActionSessionKeyExpired);
                if(!json.isNull("email")) {
                    intent.putExtra("email", json.optString("email"));
                }

                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance());
                manager.sendBroadcast(intent);
            }
        }
        catch (Exception exp)
        {
			PhotoBookLogger.error(exp.toString());
			if(json == null) {
				json = handleJsonException();
			}
		}

		return json;
	}

    /**
     * Builds {result: false, network_error: true, message, reason} when the device is offline.
     * Otherwise it builds the same object with frserver_error: true in place of network_error.
     * message and reason hold the same localized text. If any put throws, an empty object is
     * returned.
     */
    public static JSONObject handleJsonException() {
    	JSONObject errorJsonObj = new JSONObject();
        JSONObject repJson = new JSONObject();
        try {
			if(!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())){
				repJson.put(kResponseResult, Boolean.valueOf(false));
				repJson.put(kRepNetworkUnavailable, Boolean.valueOf(true));
				String failReason = CountryLocale.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
				repJson.put(kResponseMessage, failReason);
				repJson.put(kFailReason, failReason);
			} else {
				repJson.put(kResponseResult, Boolean.valueOf(false));
				repJson.put(kRepFPServerUnavailable, Boolean.valueOf(true));
				String failReason = CountryLocale.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
				repJson.put(kResponseMessage, failReason);
				repJson.put(kFailReason, failReason);
			}
			errorJsonObj = repJson;
        } catch (Exception e1) {
			e1.printStackTrace();
        }
        return errorJsonObj;
	}


    /**
     * Uploads a local photo as a multipart request. The endpoint is the standard local-upload
     * method URL when no developer upload link is set, and the new-upload variant otherwise.
     * Returns the server's JSON, or the handleJsonException fallback when the response is empty or
     * anything throws; a thrown exception is also reported to Firebase with the install ID.
     */
    public static JSONObject localUploadWithHttpUrlConnection(String imgUrl, String uniformTypeIdentifier,
                                                       String cartId, String md5, long createTime,
                                                       File file, FileRequestBody.ProgressListener listener, Source source) {
        String response;

        try {
            MultipartUploader uploader;
			String uploadLink = DeveloperPreferences.getLocalPhotoUploadLink();
			if (TextUtils.isEmpty(uploadLink)) {
				uploader = new MultipartUploader(Preference.urlMethod(FreePrintsApi.getMethodNameQueryMap(Preference.urlLocalUpload())), listener);
			} else {
				uploader = new MultipartUploader(Preference.urlMethodForNewUpload(FreePrintsApi.getMethodNameQueryMap(Preference.urlLocalUpload())), listener);
			}
            uploader.addFormField("fileName", imgUrl);
			uploader.addFormField("CartID", cartId);
			uploader.addFormField("fileSize", String.valueOf(file.length()));
			uploader.addFormField("hash", md5);
			uploader.addFormField("hashType","md5_4096");
            uploader.addFormField("UniformTypeIdentifier", uniformTypeIdentifier);

            uploader.addFormField("UploadBy", "httpurlconnection");
			
			if(source == Source.GoogleDrive) {
				uploader.addFormField("is_googledrive", "true");
			}

            // time
			try {
				// Formats createTime, in epoch milliseconds, in UTC: 0 becomes "1970-01-01
				// 00:00:00+0000". A formatting failure only drops this one field.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				uploader.addFormField("photoCreateTime", sdf.format(new Date(createTime)));
			} catch (Exception exp) {
				exp.printStackTrace();
			}

			// The session key field is sent only when a key is stored.
			if (!TextUtils.isEmpty(Account.getSessionKey())) {
                uploader.addFormField(Preference.sessionKey, Account.getSessionKey());
            }

            uploader.addFilePart("Filedata", file);

            response = uploader.finish(); // response from server.

            if (!TextUtils.isEmpty(response)) {
                return new JSONObject(response);
            }
            return handleJsonException();
        } catch (Exception e)  {
			TrackerHelper.sendExceptionToFirebase(Preference.getInstallID() + ":\t(" +  e.toString() + ")", false);
			JSONObject json = handleJsonException();
			return json;
        }
    }
}

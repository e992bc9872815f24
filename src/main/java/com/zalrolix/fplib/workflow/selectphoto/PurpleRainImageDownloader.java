package com.zalrolix.fplib.workflow.selectphoto;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.workflow.selectphoto.clouddrive.IHttpErrorReciever;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Implementation of {@link ImageDownloader}. Provides basic methods of image stream retrieving: <br>
 * {@link #getStreamFromFile(String, Object)} - for files on SD card<br>
 * {@link #getStreamFromContent(String, Object)} - for content provider images<br>
 * {@link #getStreamFromAssets(String, Object)} - for assets images<br>
 * {@link #getStreamFromDrawable(String, Object)} - for drawable resources<br>
 * {@link #getStreamFromOtherSource(String, Object)} - for Dropbox, cloud drive and template thumbnails
 */
public class PurpleRainImageDownloader implements ImageDownloader
{

	protected static final int MAX_REDIRECT_COUNT = 5;

	protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

	protected static final int BUFFER_SIZE = 32 * 1024; // 32 Kb

	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000; // milliseconds

	public static final int DEFAULT_HTTP_READ_TIMEOUT = 20 * 1000; // milliseconds

	private static final String ERROR_UNSUPPORTED_SCHEME = "UIL doesn't support scheme(protocol) by default [%s]. You should implement this support yourself (BaseImageDownloader.getStreamFromOtherSource(...))";
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 500; //ms
	private static final Random random = new Random();
	private static final String kCloudDrivePrefName = "clouddrive_pref";
	private static final String kAuthzToken = "authztoken";
	private static final String kContentUrl = "url_content";
	DbxClientV2 client = null;
	protected final Context context;
	protected final int connectTimeout;
	protected final int readTimeout;

	public PurpleRainImageDownloader(Context context)
	{
		this.context = context.getApplicationContext();
		connectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
		readTimeout = DEFAULT_HTTP_READ_TIMEOUT;
	}

	public PurpleRainImageDownloader(Context context, int connectTimeout, int readTimeout)
	{
		this.context = context.getApplicationContext();
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException
	{
		switch (Scheme.ofUri(imageUri))
		{
			case HTTP:
			case HTTPS:
				return getStreamFromNetwork(imageUri, extra);
			case FILE:
				return getStreamFromFile(imageUri, extra);
			case CONTENT:
				return getStreamFromContent(imageUri, extra);
			case ASSETS:
				return getStreamFromAssets(imageUri, extra);
			case DRAWABLE:
				return getStreamFromDrawable(imageUri, extra);
			default:
				return getStreamFromOtherSource(imageUri, extra);
		}
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located in the network).
	 * 
	 * @param imageUri
	 *            Image URI
	 * @param extra
	 *            Auxiliary object passed along with the request
	 * @return {@link InputStream} of image
	 * @throws java.io.IOException
	 *             if some I/O error occurs during network request or if no InputStream could be created for
	 *             URL.
	 */
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException
	{
		HttpURLConnection conn = createConnection(imageUri);

		int redirectCount = 0;
		// Follows 3xx responses by opening a fresh connection to the Location header; after
		// MAX_REDIRECT_COUNT (5) hops the last connection is read as is, whatever its status.
		while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT)
		{
			conn = createConnection(conn.getHeaderField("Location"));
			redirectCount++;
		}

		return new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
	}

	/**
	 * Create {@linkplain HttpURLConnection HTTP connection} for incoming URL
	 * 
	 * @param url
	 *            URL to connect to
	 * @return {@linkplain HttpURLConnection Connection} for incoming URL. Connection isn't established so it still
	 *         configurable.
	 * @throws java.io.IOException
	 *             if some I/O error occurs during network request or if no InputStream could be created for
	 *             URL.
	 */
	protected HttpURLConnection createConnection(String url) throws IOException
	{
		// Encodes every character except the ones in ALLOWED_URI_CHARS, so a URL that is already
		// percent-encoded keeps its '%' and is not encoded twice.
		String encodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
		// The connection is wrapped by Firebase Performance so network timing is recorded; the
		// cast back to HttpURLConnection relies on the URL being http or https.
		HttpURLConnection conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument((new URL(encodedUrl).openConnection()));
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		return conn;
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located on the local file system or SD card).
	 * 
	 * @param imageUri
	 *            Image URI
	 * @param extra
	 *            Auxiliary object passed along with the request
	 * @return {@link InputStream} of image, or null if the file can't be opened
	 * @throws java.io.IOException
	 *             if some I/O error occurs reading from file system
	 */
	protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException
	{
		String filePath = Scheme.FILE.crop(imageUri);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			return new BufferedInputStream(fis, BUFFER_SIZE);
		}catch (Exception e){
			if ( fis != null ){
				fis.close();
			}
			//the file can't be opened, so we return null.
			return null;
		}
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is accessed using {@link ContentResolver}).
	 * 
	 * @param imageUri
	 *            Image URI
	 * @param extra
	 *            Auxiliary object passed along with the request
	 * @return {@link InputStream} of image
	 * @throws java.io.FileNotFoundException
	 *             if the provided URI could not be opened
	 */
	protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException
	{
		ContentResolver res = context.getContentResolver();

		Uri uri = Uri.parse(imageUri);
		return res.openInputStream(uri);
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located in assets of application).
	 * 
	 * @param imageUri
	 *            Image URI
	 * @param extra
	 *            Auxiliary object passed along with the request
	 * @return {@link InputStream} of image
	 * @throws java.io.IOException
	 *             if some I/O error occurs file reading
	 */
	protected InputStream getStreamFromAssets(String imageUri, Object extra) throws IOException
	{
		String filePath = Scheme.ASSETS.crop(imageUri);
		return context.getAssets().open(filePath);
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located in drawable resources of application).
	 * 
	 * @param imageUri
	 *            Image URI
	 * @param extra
	 *            Auxiliary object passed along with the request
	 * @return {@link InputStream} of image
	 */
	protected InputStream getStreamFromDrawable(String imageUri, Object extra)
	{
		String drawableIdString = Scheme.DRAWABLE.crop(imageUri);
		int drawableId = Integer.parseInt(drawableIdString);
		Drawable drawable = context.getResources().getDrawable(drawableId);
		// The cast only holds for bitmap drawables; a vector or shape drawable id throws
		// ClassCastException here.
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 0 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * Retrieves {@link InputStream} of image by URI from other source: Dropbox thumbnails, cloud drive thumbnails,
	 * template thumbnails, otherwise the URI is opened as a local file.
	 * 
	 * @param imageUri
	 *            Image URI
	 * @param extra
	 *            Auxiliary object passed along with the request
	 * @return {@link InputStream} of image
	 * @throws java.io.IOException
	 *             if some I/O error occurs during reading from other source
	 */
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException
	{

		//for dropbox thumbnail.
		String path = "";
		// Dropbox thumbnail URIs look like "dropboxthumbnail:\<dropbox path>/thumb-...", and
		// everything before "/thumb-" is taken as the Dropbox file path.
		if ( imageUri.startsWith("dropboxthumbnail:\\") ) {
			imageUri = imageUri.replace("dropboxthumbnail:\\", "");
			int lastPathSeparatoryIndex = imageUri.indexOf("/thumb-");
			// If "/thumb-" is absent, indexOf returns -1 and substring throws, which happens
			// outside the try below.
			String dbxPath = imageUri.substring(0, lastPathSeparatoryIndex);
			if (client == null) {
				client = getDbxClientV2();
			}
			try {
				InputStream in;
				// Paths ending in "png" are downloaded whole instead of through the thumbnail API,
				// which returns a 640x480 rendition.
				if ( imageUri.endsWith("png") ){
					in = DropboxGalleryProvider.DropboxClientFactory.getClient().files().download(dbxPath).getInputStream();
				}else{
					in = client.files().getThumbnailBuilder(dbxPath).withSize(ThumbnailSize.W640H480).start().getInputStream();
				}
				return in;
			} catch (Exception e) {
				DropboxThumbnailCacher.sharedController().ShutDown();
				Logger.d("PurpleRainImageDownloader", e.toString());
			}
		}
		else if ( imageUri.startsWith("clouddrivethumbnail:\\") ){
			imageUri = imageUri.replace("clouddrivethumbnail:\\", "");
			// The item id is the text before the first '.'; a URI with no '.' makes substring
			// throw.
			String itemId = imageUri.substring(0, imageUri.indexOf('.'));
			InputStream in = clouddrive_requestGetNode(itemId);
			// clouddrive_requestGetNode can return null, and BufferedInputStream accepts a null
			// source, so the failure only shows on the first read.
			return new BufferedInputStream(in, BUFFER_SIZE);
		}
		else if ( imageUri.startsWith("templatethumbnail:\\") ){
			String key = imageUri.replace("templatethumbnail:\\", "");
			key = key.replaceFirst("file://","");
			FileInputStream in = LibManager.getInstance().getContext().openFileInput(key);
			// openFileInput throws rather than returning null when the file is missing, so the
			// fall-through below is reached only in that exceptional path.
			if ( in != null ){
				return new BufferedInputStream(in, BUFFER_SIZE);
			}
		}else{
			path = Scheme.FILE.crop(imageUri);
		}
		File file = new File(path);
		return new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
	}
	protected DbxClientV2 getDbxClientV2(){
		return DropboxGalleryProvider.DropboxClientFactory.getClient();
	}
	protected InputStream clouddrive_requestGetNode(String itemid) {
		// Token and content URL come from the "clouddrive_pref" preferences; an empty token stops
		// the request before any network call.
		SharedPreferences prefs = LibManager.getInstance().getContext().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);//MODE_PRIVATE only the instance of this application's process can accessed.
		String authzToken = prefs.getString(kAuthzToken, "");
		String content_url = prefs.getString(kContentUrl, "");
		if (authzToken == null || authzToken.isEmpty()) {
			Logger.e("PurpleRainImageDownloader", "requestGetNode--->authzToken is error!");
			return null;
		}
		// Up to MAX_ATTEMPTS (5) requests; an attempt is repeated only when the error callback
		// asked for a retry.
		for (int i = 1; i <= MAX_ATTEMPTS; ++i) {
			// viewBox=720 asks the cloud drive for a rendition bounded to 720 pixels.
			String url = content_url + "nodes/"+itemid+"/content?viewBox=720";
			Logger.e("download_clouddrive", "url = "+url);
			final int attemptNumber = i;
			final boolean[] needRetry = {false};
			InputStream stream = HttpUtils.download_clouddrive(url,authzToken,
					new IHttpErrorReciever() {
						@Override
						public void OnHttpError(int errorCode, String errorData) {
							Logger.e("download_clouddrive", attemptNumber+" OnHttpError--->errorCode = " + errorCode);
							// A 401 is not retried: the token is rejected and retrying with the
							// same token cannot help, so the stream comes back null.
							if (errorCode == 401) {
								return;
							}
							doBackOffAlgorithm();
							// Each attempt keeps its own retry signal, so parallel downloads do not
							// share it.
							needRetry[0] = true;
						}
					});
			if (needRetry[0]) {
				continue;
			}
			if (stream == null) {
				return null;
			}
			return stream;
		}
		return null;
	}

	private void doBackOffAlgorithm() {
		try {
			// Sleeps a random 600 to 999 ms, so parallel retries are spread out instead of hitting
			// the server together.
			long SLEEP_TIME = random.nextInt(400) + 600;
			Logger.d("PurpleRainImageDownloader", "Sleeping for " + SLEEP_TIME + " ms before retry");
			Thread.sleep(SLEEP_TIME);
		} catch (InterruptedException e) {
			// The interrupt is swallowed; the retry loop continues and the thread's interrupt flag
			// is left cleared.
			e.printStackTrace();
		}
	}
}

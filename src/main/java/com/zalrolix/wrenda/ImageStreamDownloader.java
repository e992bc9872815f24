package com.zalrolix.wrenda;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.clouddrive.IHttpErrorReciever;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Image source for the image loader: routes each URI by scheme, and for unrecognised schemes also
 * handles the dropboxthumbnail, clouddrivethumbnail and templatethumbnail prefixes.
 */
public class ImageStreamDownloader implements ImageDownloader {

    private static final Random random = new Random();

    protected final Context context;
    protected final int connectTimeout;
    protected final int readTimeout;
    public ImageStreamDownloader(Context context) {
        // Holds the application context rather than the caller's, so an activity passed in is not
        // kept alive by this downloader.
        this.context = context.getApplicationContext();
        this.connectTimeout = 5 * 1000;
        this.readTimeout = 20 * 1000;
    }
    
    /** {@inheritDoc}
	 * @throws IOException */
	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
        switch (Scheme.ofUri(imageUri)) {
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
            case UNKNOWN:
            default:
                return getStreamFromOtherSource(imageUri, extra);
        }
	}
	
    /**
     * Retrieves {@link java.io.InputStream of image} by URI (image is accessed using {@link java.net.URLConnection}.
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object which was passed to {@link com.nostra13.universalimageloader.core.DisplayImageOptions.Builder#extraForDownloader(Object)
     *                 DisplayImageOptions.extraForDownloader(Object)}; can be null
     * @return {@link java.io.InputStream of image}
     * @throws java.io.IOException if some I/O error occurs during network request or if no InputStream could be created for
     *                             URL.
     */
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        HttpURLConnection conn = createConnection(imageUri);

        int redirectCount = 0;
        // Follows at most 5 redirects (any 3xx status); a sixth 3xx response falls through and its
        // body stream is requested as if it were the image.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
            // Each hop builds a new connection from the Location header, so the timeouts and
            // instrumentation apply to every hop.
            conn = createConnection(conn.getHeaderField("Location"));
            redirectCount++;
        }

        InputStream imageStream;
        imageStream = conn.getInputStream();
        return new BufferedInputStream(imageStream, 32 * 1024);
    }

	/**
	 * @param url
	 *           URL to connect to
	 * @return {@link java.net.HttpURLConnection} with the connect and read
	 *         timeouts set
	 * @throws IOException
	 *            if some I/O error occurs while opening the connection.
	 */
	protected HttpURLConnection createConnection(String url) throws IOException {
		// Percent-encodes everything except the listed URL characters, so spaces and non-ASCII
		// text get encoded while '%' is kept and an already-encoded URL is not encoded a second
		// time.
		String decodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
		// Wrapped by Firebase Performance so the request shows up in network monitoring; the
		// result is cast back to HttpURLConnection.
		HttpURLConnection conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(decodedUrl).openConnection());
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		return conn;
	}
    
	/**
	 * @param imageUri
	 *           Image URI
	 * @param extra
	 *           Auxiliary object which was passed to
	 *           {@link DisplayImageOptions.Builder#extraForDownloader(Object)
	 *           DisplayImageOptions.extraForDownloader(Object)}; can be null
	 * @return {@link java.io.InputStream} of image, or null if the file could
	 *         not be opened
	 * @throws IOException
	 *            if some I/O error occurs reading from file system
	 */
	protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
		// Any failure to open the file returns null instead of throwing, so the caller must handle
		// a null stream.
		String filePath = Scheme.FILE.crop(imageUri);
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(filePath);
			return new BufferedInputStream(fs, 32 * 1024);
		} catch (Exception e) {
			if(fs != null){
				fs.close();
			}
			return null;
		}
	}
	/**
	 * @param imageUri
	 *           Image URI
	 * @param extra
	 *           Auxiliary object which was passed to
	 *           {@link DisplayImageOptions.Builder#extraForDownloader(Object)
	 *           DisplayImageOptions.extraForDownloader(Object)}; can be null
	 * @return {@link java.io.InputStream} of image
	 * @throws FileNotFoundException
	 *            if the content could not be opened
	 */
	protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
		ContentResolver res = context.getContentResolver();
		return res.openInputStream(Uri.parse(imageUri));
	}

	/**
	 * @param imageUri
	 *           Image URI
	 * @param extra
	 *           Auxiliary object which was passed to
	 *           {@link DisplayImageOptions.Builder#extraForDownloader(Object)
	 *           DisplayImageOptions.extraForDownloader(Object)}; can be null
	 * @return {@link java.io.InputStream} of image
	 * @throws IOException
	 *            if some I/O error occurs during getting bitmap from assets
	 */
    protected InputStream getStreamFromAssets(String imageUri, Object extra) throws IOException {
        String filePath = Scheme.ASSETS.crop(imageUri);
        return context.getAssets().open(filePath);
	}

	/**
	 * @param imageUri
	 *           Image URI
	 * @param extra
	 *           Auxiliary object which was passed to
	 *           {@link DisplayImageOptions.Builder#extraForDownloader(Object)
	 *           DisplayImageOptions.extraForDownloader(Object)}; can be null
	 * @return {@link java.io.InputStream} of image
	 */
    protected InputStream getStreamFromDrawable(String imageUri, Object extra) {
        String drawableIdString = Scheme.DRAWABLE.crop(imageUri);
        // The part after the scheme must be a decimal resource id, and the resource must be a
        // BitmapDrawable, or the parse or cast throws.
        int drawableId = Integer.parseInt(drawableIdString);
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(drawableId);
		Bitmap bmp = bd.getBitmap();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 has no effect; the whole bitmap is re-encoded
		// into memory on every call.
		bmp.compress(Bitmap.CompressFormat.PNG, 0, bOut);
		InputStream bin = new ByteArrayInputStream(bOut.toByteArray());
		return bin;
	}

	/**
	 * @param imageUri
	 *           Image URI
	 * @param extra
	 *           Auxiliary object which was passed to
	 *           {@link DisplayImageOptions.Builder#extraForDownloader(Object)
	 *           DisplayImageOptions.extraForDownloader(Object)}; can be null
	 * @return {@link java.io.InputStream} of image
	 * @throws IOException
	 *            if some I/O error occurs on file system
	 */
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        String filePath = "";
        if(imageUri.startsWith("dropboxthumbnail:\\")){
        	imageUri = imageUri.replace("dropboxthumbnail:\\", "");
        	// Everything before "/thumb-" is the Dropbox file path; a URI without "/thumb-" makes
        	// indexOf return -1 and substring throw.
        	String dropboxPath = imageUri.substring(0, imageUri.indexOf("/thumb-"));
        	if (dropboxClient == null) {
        		dropboxClient = getDropboxClient();
        	}
        	try {
				// Paths ending in "png" download the full file, while all other paths request a
				// 640x480 thumbnail.
				DbxDownloader<FileMetadata> fileMetaData = (imageUri.endsWith("png"))
						? DropboxGalleryProvider.DropboxClientFactory.getClient().files().download(dropboxPath) 
						: dropboxClient.files().getThumbnailBuilder(dropboxPath).withSize(ThumbnailSize.W640H480).start();
				return fileMetaData.getInputStream();
			} catch (Exception e) {
				// On any Dropbox failure the thumbnail cacher is shut down, and control falls
				// through to open an empty file path, which throws FileNotFoundException.
				DropboxThumbnailCacher.sharedController().ShutDown();
				 PhotoBookLogger.log("PurpleRainImageDownloader",e.toString());
			}
        }else {
        	if(imageUri.startsWith("clouddrivethumbnail:\\")){
        		imageUri = imageUri.replace("clouddrivethumbnail:\\", "");
        		// Keeps only the text before the first '.', which is used as the cloud drive node
        		// id.
        		imageUri = imageUri.substring(0, imageUri.indexOf('.'));
        		InputStream inputstream = loadCloudDriveStream(imageUri);
        		// A null stream from loadCloudDriveStream is wrapped without any check.
        		return new BufferedInputStream(inputstream, 32 * 1024);
        	}else if(imageUri.startsWith("templatethumbnail:\\")){
        		imageUri = imageUri.replace("templatethumbnail:\\", "");
        		imageUri = imageUri.replaceFirst("file://", "");
        		FileInputStream inputstream = PurpleRainApp.getLastInstance().openFileInput(imageUri);
        		if(inputstream != null){
        			return new BufferedInputStream(inputstream, 32 * 1024);
        		}
        	}else{
        		filePath = Scheme.FILE.crop(imageUri);
        	}
        }
        return new BufferedInputStream(new FileInputStream(filePath), 32 * 1024);
	}
    DbxClientV2 dropboxClient;
    private DbxClientV2 getDropboxClient() {
        return DropboxGalleryProvider.DropboxClientFactory.getClient();
    }
    private InputStream loadCloudDriveStream(String imageId){
    	SharedPreferences sharedPref = PurpleRainApp.getLastInstance().getSharedPreferences(
				"clouddrive_pref", Context.MODE_PRIVATE);
		String authzToken = sharedPref.getString("authztoken", "");
		String getNodeUrl = sharedPref.getString("url_content", "");
		if(authzToken!=null &&  !authzToken.isEmpty()){
			// Makes up to 5 attempts; a non-401 HTTP error sleeps and retries, while a 401 error
			// falls through to the null check with no retry.
			for (int attempNumber = 1; attempNumber <= 5; attempNumber++) {
				final int time=attempNumber;
				final boolean[] attemptError = {false};
				// The node URL comes from preferences; if it was never stored, the request URL
				// starts with "nodes/" and has no host.
				String urlforbuild = getNodeUrl +"nodes/" +imageId + "/content?viewBox=720" ;
				Logger.error("download_clouddrive","url = "+urlforbuild);
				InputStream downloadFile = HttpHelper.download_clouddrive(urlforbuild,authzToken, new IHttpErrorReciever() {
					@Override
					public void OnHttpError(int errorCode, String url) {
						Logger.error("download_clouddrive",time+" OnHttpError--->errorCode = "+errorCode);
						if (errorCode == 401) {
							return;
						}
						waitBeforeRetry();
						// Set after the sleep, so the flag is already true when
						// download_clouddrive returns, assuming the callback runs on the same
						// thread.
						attemptError[0] = true;
					}
				});
				if (attemptError[0]) {
					continue;
				}
				if(downloadFile == null)
				{
					return null;
				}
				return downloadFile;
			}
		}
		else{
			Logger.error("PurpleRainImageDownloader", "requestGetNode--->authzToken is error!");
		}
    	return null;
    }
    
	private void waitBeforeRetry() {
		try {
			// The wait is spread between 600 and 999 ms so that parallel retries do not all fire
			// at once.
			long delay = random.nextInt(400) + 600;
			Logger.debug("PurpleRainImageDownloader", "Sleeping for " + delay + " ms before retry");
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// The interrupt is only logged; the interrupted flag is not restored, and the retry
			// goes ahead.
			e.printStackTrace();
		}
	}
}

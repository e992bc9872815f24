package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;

import com.dropbox.core.v2.files.ThumbnailSize;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class SAImageDownloader extends PurpleRainImageDownloader {

    public SAImageDownloader(Context context)
    {
        super(context);
    }

    public SAImageDownloader(Context context, int connectTimeout, int readTimeout)
    {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException
    {
        //db.tt links are downloaded through Dropbox.
        if (imageUri.startsWith("https://db.tt")) {
            return getStreamFromOtherSource(imageUri, extra);
        }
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
     * Plain http URIs are switched to https.
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object passed along with the request
     * @return {@link InputStream} of image
     * @throws IOException if some I/O error occurs during network request or if no InputStream could be created for
     *                     URL.
     */
    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException
    {
        if (imageUri.startsWith("http:")) {
            imageUri = imageUri.replaceFirst("http", "https");
        }
        HttpURLConnection conn = createConnection(imageUri);

        int redirectCount = 0;
        // The loop opens at most MAX_REDIRECT_COUNT new connections from "Location" headers, then
        // returns the stream of whichever connection is current.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT)
        {
            conn = createConnection(conn.getHeaderField("Location"));
            redirectCount++;
        }

        return new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
    }
    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException
    {
        String path = "";
        if (imageUri.startsWith("https://db.tt")) {
            imageUri = imageUri.replace("https://db.tt", "");
            if (client == null) {
                client = getDbxClientV2();
            }
            try {
                return DropboxGalleryProvider.DropboxClientFactory.getClient().files().download(imageUri).getInputStream();
            } catch (Exception e) {
                // On any failure the shared thumbnail cacher is shut down and the error logged.
                // Control then falls through to the file open below with an empty path, which
                // throws FileNotFoundException.
                DropboxThumbnailCacher.sharedController().ShutDown();
                Logger.d("PurpleRainImageDownloader", e.toString());
            }
        }else if ( imageUri.startsWith("dropboxthumbnail:\\") ) {
         imageUri = imageUri.replace("dropboxthumbnail:\\", "");
         // If "/thumb-" is absent, indexOf returns -1 and substring throws outside the try. For
         // example, "/Photos/a.jpg/thumb-1.jpg" yields "/Photos/a.jpg".
         int lastPathSeparatoryIndex = imageUri.indexOf("/thumb-");
         String dbxPath = imageUri.substring(0, lastPathSeparatoryIndex);
         if (client == null) {
                client = getDbxClientV2();
            }
            try {
                InputStream in;
                // A URI ending in "png" downloads the whole file; any other URI requests a 640x480
                // thumbnail through the cached client.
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
        }else if ( imageUri.startsWith("clouddrivethumbnail:\\") ){
            imageUri = imageUri.replace("clouddrivethumbnail:\\", "");
            // The item id is the text before the first '.', so "abc123.jpg" gives "abc123".
            // Without a '.', substring throws.
            String itemId = imageUri.substring(0, imageUri.indexOf('.'));
            // clouddrive_requestGetNode returns null when no token is stored or every attempt
            // fails; the result is wrapped without a check.
            InputStream in = clouddrive_requestGetNode(itemId);
            return new BufferedInputStream(in, BUFFER_SIZE);
        }
        else if ( imageUri.startsWith("templatethumbnail:\\") ){
            String key = imageUri.replace("templatethumbnail:\\", "");
            key = key.replaceFirst("file://","");
            FileInputStream in = LibManager.getInstance().getContext().openFileInput(key);
            if ( in != null ){
                return new BufferedInputStream(in, BUFFER_SIZE);
            }
        }else{
            path = Scheme.FILE.crop(imageUri);
        }
        File file = new File(path);
        return new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
    }

}

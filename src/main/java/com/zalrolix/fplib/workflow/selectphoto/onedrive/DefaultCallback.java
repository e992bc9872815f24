package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;

/**
 * Base for OneDrive callbacks that carry an album; subclasses must override success, and failures
 * on their own are only printed.
 */
public class DefaultCallback<T> implements ICallback<T> {

    /**
     * HTTP status code of an authentication failure
     */
    private static final int AUTHENTICATION_FAILURE = 401;

    /**
     * The default success message
     */
    public static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";

    /**
     * The associated album
     */
    public Album mAlbum;
    public String mAlbumId;  //should we just use mAlbum.id?

    /**
     * Constructs the base callback
     */
    public DefaultCallback(Album album, String albumId) {
        mAlbum = album;
        mAlbumId = albumId;
    }

    /**
     * Must be implemented to handle successes in generic callbacks
     * @param result The result returned from onedrive
     */
    @Override
    public void success(T result) {
        // Throwing makes a subclass that forgot to override success fail loudly instead of
        // silently dropping the result.
        throw new RuntimeException(SUCCESS_MUST_BE_IMPLEMENTED);
    }

    /**
     * Prints the exception, if there is one.
     * @param ex The exception from the service
     */
    @Override
    public void failure(final ClientException ex) {

        // A null exception is ignored rather than dereferenced.
        if( ex != null )
        {
            ex.printStackTrace();
        }
    }
}

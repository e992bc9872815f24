package com.zalrolix.wrenda.utilities.networking;

/**
 * Singleton UploadController whose constructor builds its own task vector, so its queue and caps
 * are counted apart from the base singleton's.
 */
public class SelfServiceUploadController extends UploadController {
    private SelfServiceUploadController() {
        super();
    }

    private static final SelfServiceUploadController instance = new SelfServiceUploadController();

    public static SelfServiceUploadController sharedController() {
        return instance;
    }
}

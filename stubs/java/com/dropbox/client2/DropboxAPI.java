// Stand-in for the legacy Dropbox Core API v1 client (com.dropbox.client2), not served; the app only
// declares a field of this type and talks to Dropbox through SDK v2.
package com.dropbox.client2;

public class DropboxAPI<SESS_T> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }
}

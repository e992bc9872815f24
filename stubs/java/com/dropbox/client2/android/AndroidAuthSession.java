// Stand-in for the legacy Dropbox Core API v1 Android session (com.dropbox.client2), not served; only
// named as a type argument by the app.
package com.dropbox.client2.android;

public class AndroidAuthSession {
}

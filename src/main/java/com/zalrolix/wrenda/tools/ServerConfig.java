/*
 * Fixed server code read once at class load: 3 for the STAGE server kind, otherwise 1.
 */
package com.zalrolix.wrenda.tools;

import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.zalrolix.wrenda.info.Preference;

public class ServerConfig {

    public static final int serverKindCode = (Preference.serverKind() == ServerKind.STAGE) ? 3 : 1;

}

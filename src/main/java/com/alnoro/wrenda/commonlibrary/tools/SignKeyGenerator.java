/*
 * Builds a request signature by joining four fixed parameter names with their values in a set
 * order, then hashing the result with HMAC-SHA256 under the given key. A single shared instance
 * comes from the holder class.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.text.TextUtils;

import java.util.HashMap;

public class SignKeyGenerator {

  private SignKeyGenerator() {
  }

  public static SignKeyGenerator getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public String generateSignKey(HashMap<String, String> params, String key) {

    if (params == null) {
      return null;
    }

    if (TextUtils.isEmpty(key)) {
      return null;
    }

    StringBuilder builder = new StringBuilder();
    // The order is fixed as version, device, screen, timestamp, whatever the HashMap's iteration
    // order, and any other keys are ignored. For example, {_device=A, _timestamp=5} gives
    // "_deviceA_timestamp5".
    if (params.containsKey("_full_version")) {
      String version = params.get("_full_version");
      builder.append("_full_version");
      builder.append(version);
    }

    if (params.containsKey("_device")) {
      builder.append("_device");
      builder.append(params.get("_device"));
    }

    if (params.containsKey("_screen")) {
      builder.append("_screen");
      builder.append(params.get("_screen"));
    }

    if (params.containsKey("_timestamp")) {
      builder.append("_timestamp");
      builder.append(params.get("_timestamp"));
    }

    // If none of the four keys is present, the result is null. A key that is present with a null
    // value appends the text "null".
    if (builder.length() > 0) {
      String signKey = CryptoHelper.generateHashWithHmac256(builder.toString(),
          key);
      return signKey;
    }

    return null;
  }

  private static class InstanceHolder {

    private static final SignKeyGenerator INSTANCE = new SignKeyGenerator();
  }
}

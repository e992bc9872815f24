package com.alnoro.freeprints.network

import android.content.Context
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An interceptor that will just let the request to go through.
 * The optional arguments are accepted but not used.
 */
class PassThroughInterceptor @JvmOverloads constructor(
    context: Context,
    ignoredFirst: Any? = null,
    ignoredSecond: Any? = null,
    ignoredThird: Any? = null
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The request is forwarded unchanged, so this interceptor never alters headers, body or
        // the response.
        return chain.proceed(chain.request())
    }

}

// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

public abstract class DefaultClientConfig implements IClientConfig {

    /**
     * Pairs the authenticator with an empty executors and HTTP provider and a logger that only
     * holds its level (Error at first), where the SDK supplies working defaults.
     */
    public static IClientConfig createWithAuthenticator(final IAuthenticator authenticator) {
        final ILogger logger = new ILogger() {
            private LoggerLevel level = LoggerLevel.Error;

            public void setLoggingLevel(LoggerLevel loggingLevel) {
                level = loggingLevel;
            }

            public LoggerLevel getLoggingLevel() {
                return level;
            }
        };
        final IExecutors executors = new IExecutors() { };
        final IHttpProvider httpProvider = new IHttpProvider() { };
        return new DefaultClientConfig() {
            public IAuthenticator getAuthenticator() {
                return authenticator;
            }

            public IExecutors getExecutors() {
                return executors;
            }

            public IHttpProvider getHttpProvider() {
                return httpProvider;
            }

            public ILogger getLogger() {
                return logger;
            }
        };
    }
}

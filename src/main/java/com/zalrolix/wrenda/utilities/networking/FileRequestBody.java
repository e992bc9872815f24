package com.zalrolix.wrenda.utilities.networking;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileRequestBody extends RequestBody {
    public interface ProgressListener {
        void transferred(float progress);
    }

    private File file;
    private FileRequestBody.ProgressListener listener;

    /**
     * Minimum rise in the sent fraction between two listener reports, so at most about twenty
     * reports come before the final 1.0.
     */
    private static float PROGRESS_STEP = 0.05F;

    public FileRequestBody(File file, FileRequestBody.ProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        final long contentLen = file.length();
        Source source = null;

        try {
            source = Okio.source(file);

            long uploadedBytes = 0;
            float lastProgress = 0.0F;
            long readCount;
            while ((readCount = source.read(bufferedSink.buffer(), 2048)) != -1) {
                uploadedBytes += readCount;
                // Flushing each chunk moves it out of the sink's buffer, so the fraction reported
                // tracks bytes handed downstream.
                bufferedSink.flush();
                // For a 10,000-byte file, the first full read gives 2048 / 10000 = 0.2048, which
                // passes the step and is reported.
                float progress = (float) uploadedBytes / contentLen;
                if (this.listener != null && (progress - lastProgress >= PROGRESS_STEP)) {
                    this.listener.transferred(progress);
                    lastProgress = progress;
                }
            }
            if (this.listener != null) {
                this.listener.transferred(1.0F);
            }

        } finally {
            // Closes the file source even when a read, a flush or the listener throws.
            Util.closeQuietly(source);
        }
    }
}

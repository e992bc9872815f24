package com.alnoro.wrenda.commonlibrary.retrofit;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads the given file with progress reports to the given listener.
 */
public class ProgressFileBody extends RequestBody {

    private static float PROGRESS_STEP = 0.05f;

    public static interface ProgressListener {
        public void transferred(float percent);
    }

    private File file;
    private ProgressListener listener;

    public ProgressFileBody(File file, ProgressListener listener) {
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
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = file.length();
        Source source = null;

        try {
            source = Okio.source(file);
            long total = 0;
            long read = 0;
            float lastProgress = 0f;
            // Each read goes into the sink's buffer and is flushed right away, so progress follows
            // data handed to the sink; for a 100,000-byte file the first report is 0.06144 after
            // three reads.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                float currentProgress = (float) total / fileLength;
                if(listener != null && currentProgress - lastProgress >= PROGRESS_STEP){
                    lastProgress = currentProgress;
                    listener.transferred(lastProgress);
                }
            }
            // Sent after the loop, even for an empty file, so a listener may see 1.0 twice if the
            // loop already reported it.
            if (listener != null) {
                listener.transferred(1f);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}

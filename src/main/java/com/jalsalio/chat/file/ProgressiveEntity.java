package com.jalsalio.chat.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * A <code>HttpEntity</code> which notifies a {@link ProgressObserver} upon changes in the write progress in the underlying output stream.
 */
class ProgressiveEntity implements HttpEntity {

    interface ProgressObserver {
        void onProgress(float progress);
    }

    /**
     * A <code>FilterOutputStream</code> which notifies a {@link ProgressObserver} upon changes in the write progress in the underlying output stream.
     */
    private final class ProgressiveOutputStream extends FilterOutputStream {

        /**
         * Observe the write progress.
         */
        private final ProgressObserver observer;

        /**
         * The number of bytes to write to the underlying output stream before notifying the {@linkplain #observer}.
         */
        private final long granularity;

        private final long length;

        private long progressTotal;

        private long progressPart;

        /**
         * Construct a <code>ProgressiveOutputStream</code>.
         *
         * @param proxy the underlying <code>OutputStream</code>
         * @param observer the observer to notify
         * @param length the total number of bytes expected to be written
         * @param granularity the number of bytes to write before notifying observer
         */
        public ProgressiveOutputStream(OutputStream proxy, ProgressObserver observer, long length, long granularity) {
            super(proxy);
            this.observer = observer;
            // Values below one are raised to one, so zero or a negative granularity means a notice
            // after every write.
            this.granularity = Math.max(granularity, 1);
            this.length = length;
            this.progressTotal = 0;
            this.progressPart = 0;
        }

        /**
         * Write <code>count</code> bytes of <code>buffer</code>, starting at <code>offset</code>, to the underlying output stream.
         */
        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            out.write(buffer, offset, count);
            if (observer != null) {
                progressTotal += count;
                progressPart += count;
                if (progressPart >= granularity) {
                    // The part counter resets to zero rather than keeping the overshoot. With a
                    // granularity of 1000 and writes of 4096 bytes, there is one notice per write.
                    progressPart = 0;
                    // Zero length gives 0. A negative length, which the wrapped entity reports
                    // when it does not know its size, gives a negative fraction. Otherwise, with
                    // 3000 of 12000 bytes written, progress is 0.25.
                    float p = (length == 0) ? 0.0f : (float) progressTotal / (float) length;
                    observer.onProgress(p);
                }
            }
        }

    }

    /**
     * The <code>HttpEntity</code> to proxy.
     */
    private final HttpEntity target;

    /**
     * Classes interested in monitoring the write progression of this entity.
     */
    private final ProgressObserver observer;

    /**
     * The number of bytes to write to the underlying output stream before notifying the {@linkplain #observer}.
     */
    private final long granularity;

    ProgressiveEntity(final HttpEntity entity, final ProgressObserver observer, final long granularity) {
        target = entity;
        this.observer = observer;
        this.granularity = granularity;
    }

    @Override
    public void consumeContent() throws IOException {
        this.target.consumeContent();
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return this.target.getContent();
    }

    @Override
    public Header getContentEncoding() {
        return this.target.getContentEncoding();
    }

    @Override
    public long getContentLength() {
        return this.target.getContentLength();
    }

    @Override
    public Header getContentType() {
        return this.target.getContentType();
    }

    @Override
    public boolean isChunked() {
        return this.target.isChunked();
    }

    @Override
    public boolean isRepeatable() {
        return this.target.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return this.target.isStreaming();
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counting stream is made on each call, so a repeated write starts its progress from
        // zero again.
        this.target.writeTo(new ProgressiveOutputStream(
                outstream, observer, target.getContentLength(), granularity));
    }

}

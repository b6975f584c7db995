/*
 * Lets several owners share one OutputStream and close it independently. Wrapping another
 * RefCountedOutputStream joins its shared holder and raises the count, while wrapping any other
 * stream starts a new holder at 1. Each wrapper counts only its first close, and the underlying
 * stream is closed when the count reaches zero. Example: A wraps s (count 1), B wraps A (2),
 * A.close() leaves s open (1), and B.close() closes s (0).
 */
package org.evdevia.svc.runner.sshd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefCountedOutputStream extends OutputStream { 

    private static final Logger log = LoggerFactory.getLogger(RefCountedOutputStream.class);
    
    private static final class SharedData {
        private final OutputStream underlying;
        private final AtomicInteger refs = new AtomicInteger(1);
        
        public SharedData(OutputStream underlying) {
            this.underlying = underlying;
        }
    }
    
    private final SharedData data;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public RefCountedOutputStream(RefCountedOutputStream other) {
        // The cast selects the OutputStream constructor instead of recursing into this one.
        this((OutputStream)other);
    }

    public RefCountedOutputStream(OutputStream other) {
        if (other instanceof RefCountedOutputStream refCounted) {
            this.data = refCounted.data;
            this.data.refs.incrementAndGet();
        } else {
            this.data = new SharedData(other);
        }
    }

    @Override
    public void flush() throws IOException {
        // Flush and write fail on a closed wrapper even while other wrappers still use the same
        // stream.
        if (closed.get()) {
            throw new IOException("Stream closed");
        }
        data.underlying.flush();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed.get()) {
            throw new IOException("Stream closed");
        }
        data.underlying.write(b, off, len);
    }
    
    @Override
    public void write(int b) throws IOException {
        // The cast keeps only the low eight bits, so 0x141 is written as 0x41. The one-byte array
        // goes through the bulk write and its closed check.
        write(new byte[] { (byte)b });
    }

    @Override
    public void close() throws IOException {
        // getAndSet ensures that repeated or concurrent closes on one wrapper decrement the shared
        // count only once.
        if (closed.getAndSet(true)) {
            return;
        }
        
        int endRefs = data.refs.decrementAndGet();
        if (endRefs <= 0) {
            log.trace("Real close in ref counted output stream for {}", data.underlying);
            // not referenced - so we were the last one
            data.underlying.close();
        }
    }
    
    @Override
    public String toString() {
        return "RefCountedOutputStream [refCount=" + data.refs.get() + ", underlying=" + data.underlying + "]";
    }
    
}

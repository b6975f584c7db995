/*
 * Lets several owners share one InputStream and close it independently. Wrapping another
 * RefCountedInputStream joins its shared holder and raises the count, while wrapping any other
 * stream starts a new holder at 1. The underlying stream closes when the count reaches zero.
 * Example: A wraps s (count 1), B wraps A (2), A.close() leaves s open (1), and B.close() closes s
 * (0).
 */
package org.evdevia.svc.runner.sshd;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefCountedInputStream extends InputStream { 

    private static final Logger log = LoggerFactory.getLogger(RefCountedInputStream.class);
    
    private static final class SharedData {
        private final InputStream underlying;
        private final AtomicInteger refs = new AtomicInteger(1);
        
        public SharedData(InputStream underlying) {
            this.underlying = underlying;
        }
    }
    
    private final SharedData data;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public RefCountedInputStream(RefCountedInputStream other) {
        // The cast routes the call to the InputStream constructor; without it this call would
        // resolve to itself.
        this((InputStream)other);
    }

    public RefCountedInputStream(InputStream other) {
        if (other instanceof RefCountedInputStream refCounted) {
            this.data = refCounted.data;
            this.data.refs.incrementAndGet();
        } else {
            this.data = new SharedData(other);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Only this wrapper is marked closed, so other wrappers sharing the stream keep reading.
        if (closed.get()) {
            throw new IOException("Stream closed");
        }
        return data.underlying.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        int read = read(buffer, 0, 1);
        // A result of 0 or -1 is reported as -1. The mask turns the signed byte into the range
        // 0..255, so a byte of -1 yields 255.
        return (read <= 0) ? -1 : (buffer[0] & 0xFF);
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
            log.trace("Real close in ref counted input stream for {}", data.underlying);
            // not referenced - so we were the last one
            data.underlying.close();
        }
    }
    
    @Override
    public String toString() {
        return "RefCountedInputStream [refCount=" + data.refs.get() + ", underlying=" + data.underlying + "]";
    }
    
}

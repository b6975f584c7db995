package org.evdevia.svc.runner.sshd;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through; close only flushes, so the underlying stream stays open.
 */
public class CloseProtectedOutputStream extends FilterOutputStream {

	public CloseProtectedOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}

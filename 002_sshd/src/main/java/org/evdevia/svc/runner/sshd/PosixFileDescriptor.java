package org.evdevia.svc.runner.sshd;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jline.terminal.Terminal;

/**
 * An open file descriptor of the shell: an input, an output or a terminal (both). A duplicate
 * shares the streams, which are closed when the last of them is closed.
 */
public class PosixFileDescriptor {
	private final RefCountedInputStream in;
	private final RefCountedOutputStream out;
	private final Terminal terminal;

	private PosixFileDescriptor(RefCountedInputStream in, RefCountedOutputStream out, Terminal terminal) {
		this.in = in;
		this.out = out;
		this.terminal = terminal;
	}

	public static PosixFileDescriptor ofInput(InputStream in) {
		return new PosixFileDescriptor(new RefCountedInputStream(in), null, null);
	}

	public static PosixFileDescriptor ofOutput(OutputStream out) {
		return new PosixFileDescriptor(null, new RefCountedOutputStream(out), null);
	}

	public static PosixFileDescriptor ofTerminal(Terminal terminal) {
		return new PosixFileDescriptor(new RefCountedInputStream(terminal.input()),
				new RefCountedOutputStream(terminal.output()), terminal);
	}

	public PosixFileDescriptor duplicate() {
		return new PosixFileDescriptor(in == null ? null : new RefCountedInputStream(in),
				out == null ? null : new RefCountedOutputStream(out), terminal);
	}

	public void close() {
		for (Closeable c : new Closeable[] { out, in }) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
				// Closing is best effort, as with close(2).
			}
		}
	}

	/**
	 * Null for a descriptor that is not readable.
	 */
	public InputStream in() {
		return in;
	}

	/**
	 * Null for a descriptor that is not writable.
	 */
	public OutputStream out() {
		return out;
	}

	/**
	 * Null unless this descriptor is a terminal.
	 */
	public Terminal terminal() {
		return terminal;
	}
}

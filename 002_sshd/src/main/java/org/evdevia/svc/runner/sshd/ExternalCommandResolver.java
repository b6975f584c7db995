/*
 * Resolves command names to executable files and wraps each match as a CliCommand that runs it as
 * a child process. A name is either an absolute path or looked up in the PATH directories of this
 * JVM. The child gets the caller's arguments with the resolved path as the first one, the caller's
 * working directory and only the caller's environment variables. Three tasks on the injected
 * executor pump stdin, stdout and stderr, so setExecutor must be called before any resolved
 * command runs. listCommands offers completions from the same directories.
 */
package org.evdevia.svc.runner.sshd;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import jdk.nio.Channels;

import org.jline.terminal.Terminal;
import org.jline.terminal.impl.AbstractPosixTerminal;
import org.jline.terminal.impl.AbstractPty;
import org.jline.terminal.impl.jansi.JansiNativePty;
import org.jline.terminal.impl.jna.JnaNativePty;
import org.jline.terminal.impl.jni.JniNativePty;
import org.jline.terminal.spi.Pty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalCommandResolver implements CommandResolver {
	private static final Logger log = LoggerFactory.getLogger(ExternalCommandResolver.class);

	/**
	 * Runs the three stream pumps of every launched process; if it is unset, the first submit
	 * throws NullPointerException.
	 */
	private ExecutorService executor;

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * Finds the file descriptor under a JLine POSIX terminal so stdin can be read from it
	 * directly. A pty bound to a system stream maps to the matching process-wide descriptor, and
	 * the known native ptys give their slave descriptor. Any other terminal or pty type logs a
	 * warning and returns null, and the caller then falls back to the descriptor's own stream.
	 */
	private static final FileDescriptor getRawStdin(Terminal terminal) {
		if (terminal instanceof AbstractPosixTerminal posixTerm && posixTerm.getPty() != null) {
			Pty pty = posixTerm.getPty();
			if (pty instanceof AbstractPty abstractPty && abstractPty.getSystemStream() != null) {
				return switch (abstractPty.getSystemStream()) {
					case Input -> FileDescriptor.in;
					case Output -> FileDescriptor.out;
					case Error -> FileDescriptor.err;
				};
			}

			if (pty instanceof JniNativePty jniPty) {
				return jniPty.getSlaveFD();
			} else if (pty instanceof JnaNativePty jnaPty) {
				return jnaPty.getSlaveFD();
			} else if (pty instanceof JansiNativePty jansiPty) {
				return jansiPty.getSlaveFD();
			} else if (pty.getClass().getName().equals("org.jline.terminal.impl.ffm.FfmNativePty")) {
				// The FFM pty is matched by class name and accessed via reflection.
				Method getSlaveFdMethod;
				try {
					getSlaveFdMethod = pty.getClass().getMethod("getSlaveFD");
				} catch (NoSuchMethodException | SecurityException e) {
					log.warn("Couldn't get getSlaveFD function from FfmNativePty", e);
					return null;
				}
				
				try {
					return (FileDescriptor) getSlaveFdMethod.invoke(pty);
				} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
					log.warn("Error while calling getSlaveFD function", e);
					return null;
				}
			}

			log.warn("Unable to get raw stdin from terminal, because the pty has unknown type {}.", pty.getClass().getName());
			return null;
		} else {
			log.warn("Unable to get raw stdin from terminal, because terminal is of unknown type {}.", terminal.getClass().getName());
			return null;
		}
	}

	/**
	 * Copies in to out in 8 KB chunks, flushing each one, until end of input or interruption, then
	 * closes closeable. Only a FileInputStream is read through a selector; select() returns when
	 * the thread is interrupted, which lets Future.cancel(true) stop this pump. Other streams
	 * block in read until they end. IOException is rethrown unchecked.
	 */
	private void doTransfer(InputStream in, OutputStream out, Closeable closeable) {
		SelectionKey key = null;
		SelectableChannel channel = null;
		try {
			// Resources close in reverse order, selector before closer; a null selector is skipped
			// by try-with-resources.
			try (Closeable closer = closeable; Selector selector = in instanceof FileInputStream ? Selector.open() : null) {

				if (in instanceof FileInputStream file) {
					// Non-blocking channel on the file descriptor, so that waiting for input can be interrupted.
					channel = Channels.readWriteSelectableChannel(file.getFD(), new Channels.SelectableChannelCloser() {

						@Override
						public void implCloseChannel(SelectableChannel sc) throws IOException {
						}

						@Override
						public void implReleaseChannel(SelectableChannel sc) throws IOException {
						}
						
					});
					// A channel must be non-blocking before it can be registered with a selector.
					channel.configureBlocking(false);
					key = channel.register(selector, SelectionKey.OP_READ);
				}

				byte[] buffer = new byte[8192];
				while (true) {
					if (key != null) {
						selector.select();
						// interrupted() also clears the flag; a cancelled pump exits here.
						if (Thread.interrupted()) {
							break;
						}
						// select() can return without this key being ready, for example after a
						// wakeup, so the loop waits again.
						if (!key.isReadable()) {
							continue;
						}
					}

					int read = in.read(buffer);
					if (read < 0) {
						break;
					}
					out.write(buffer, 0, read);
					out.flush();
				}

			} finally {
				// Puts the descriptor back into blocking mode so that later blocking reads on it
				// behave normally.
				if (channel != null) {
					channel.configureBlocking(true);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private CliCommand command(String commandPath) {
		return params -> {
			// For arguments ["ls", "-l"] and path "/bin/ls", the process gets ["/bin/ls", "-l"].
			ProcessBuilder processBuilder = new ProcessBuilder(Stream.concat(Stream.of(commandPath), params.arguments().stream().skip(1)).toList())
				.redirectError(ProcessBuilder.Redirect.PIPE).redirectInput(ProcessBuilder.Redirect.PIPE).redirectOutput(ProcessBuilder.Redirect.PIPE)
				.directory(new File(params.cwd()));

			// Clearing first means the child sees the session's variables only, not this JVM's.
			processBuilder.environment().clear();
			processBuilder.environment().putAll(params.envVars());

			// Descriptor 0 is checked before start, so no process is launched when stdin is
			// missing or unreadable.
			PosixFileDescriptor stdinFd = params.fds().get(0);
			Objects.requireNonNull(stdinFd, "No stdin connected.");
			Objects.requireNonNull(stdinFd.in(), "Stdin isn't readable");
			var process = processBuilder.start();

			// A terminal yields a raw FileInputStream, which can be interrupted; without one, or
			// when getRawStdin returns null, the descriptor's stream is used.
			InputStream stdin = Optional.ofNullable(stdinFd.terminal()).map(term -> getRawStdin(term)).<InputStream>map(fd -> new FileInputStream(fd))
				.orElse(stdinFd.in());

			// latch counts down when the stdin pump body ends, even by exception; started shows
			// that the body began, so the latch will be counted down.
			CountDownLatch latch = new CountDownLatch(1);
			CountDownLatch started = new CountDownLatch(1);

			Future<?> stdinPump = executor.submit(() -> {
				try {
					started.countDown();
					// Closing the process's input stream at the end of the transfer gives the
					// child end of file.
					doTransfer(stdin, process.getOutputStream(), process.getOutputStream());
				} finally {
					latch.countDown();
				}
			});
			Future<?> stdoutPump = executor.submit(() -> {
				doTransfer(process.getInputStream(), params.stdout(), process.getInputStream());
			});
			Future<?> stderrPump = executor.submit(() -> {
				doTransfer(process.getErrorStream(), params.stderr(), process.getErrorStream());
			});
			// A stdin pump cancelled before it ran would never count down the latch.
			started.await();

			// After exit, the stdin pump is interrupted. The stdout and stderr pumps are then
			// drained to end of stream. get() on the cancelled stdin future throws
			// CancellationException, which is only logged.
			int status = process.waitFor();
			stdinPump.cancel(true);
			stdoutPump.get();
			stderrPump.get();
			try {
				stdinPump.get();
			} catch (CancellationException e) {
				log.debug("Cancelled", e);
			}
			// Future.get on a cancelled future returns at once, so this waits until the pump body
			// has actually returned before the pipes are closed.
			latch.await();
			process.getInputStream().close();
			process.getErrorStream().close();
			process.getOutputStream().close();
			return status;
		};
	}

	/**
	 * Directories come from this JVM's own PATH, split on ':', in their original order.
	 */
	private String[] getPath(CommandEnvironment env) {
		// TODO Actually look into the environment
		return System.getenv("PATH").split(":");
	}

	@Override
	public CliCommand resolveCommand(String commandName, CommandEnvironment env) {
		// An absolute name is checked as it is. A relative one is resolved against each PATH
		// directory, so "bin/x" with "/usr" tests "/usr/bin/x".
		if (commandName.startsWith("/")) {
			if (Files.isRegularFile(Path.of(commandName)) && Files.isExecutable(Path.of(commandName))) {
				return command(commandName);
			} else {
				return null;
			}
		}

		// The first directory in PATH order that holds a regular executable file wins; with no
		// match the result is null.
		for (String path : getPath(env)) {
			Path combinedPath = Path.of(path).resolve(commandName);
			if (Files.isRegularFile(combinedPath) && Files.isExecutable(combinedPath)) {
				return command(combinedPath.toString());
			}
		}

		return null;
	}

	/**
	 * A missing directory gives an empty stream, so a stale PATH entry doesn't throw. The
	 * Files.list stream must be closed by the caller.
	 */
	private Stream<Path> listDirectoryIfExists(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return Stream.empty();
		}
		return Files.list(dir);
	}

	@Override
	public List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env) {
		try {
			if (commandNamePrefix == null || commandNamePrefix.isEmpty()) {
				return List.of();
			}

			// For "/usr/bin/gi": directory "/usr/bin/", searchPrefix "gi", and completions such as
			// "/usr/bin/git". Entries are matched by name only.
			boolean isPath = commandNamePrefix.startsWith("/");
			if (isPath) {
				int lastSlashIndex = commandNamePrefix.lastIndexOf('/');
				String directory = commandNamePrefix.substring(0, lastSlashIndex + 1);
				String searchPrefix = commandNamePrefix.substring(lastSlashIndex + 1);
				try (Stream<Path> files = listDirectoryIfExists(Path.of(directory))) {
					return files
						.filter(path -> path.getFileName().toString().startsWith(searchPrefix))
						.map(completion -> directory + completion.getFileName())
						.map(name -> new CommandInfo(name, "External command")).toList();
				}
			} else {
				// flatMap closes each directory stream after use; distinct drops names that appear
				// in more than one directory.
				return Arrays.stream(getPath(env))
					.flatMap(ExceptionFnUtil.sneakyFn(path -> listDirectoryIfExists(Path.of(path))))
					.filter(path -> path.getFileName().toString().startsWith(commandNamePrefix))
					.map(path -> path.getFileName().toString()).distinct()
					.map(commandName -> new CommandInfo(commandName, "External command")).toList();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

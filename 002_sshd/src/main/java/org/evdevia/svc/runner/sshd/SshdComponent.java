/*
 * Runs an SSH server with a GoGo-style shell and keeps it in step with the configuration stored
 * under PID. start registers a configuration listener, and each delivered configuration stops any
 * running server and builds a new one from it. startSshServer sets the bind address, idle timeout
 * and cipher list, authenticates against authorized_keys in sshd.d, and loads or generates a host
 * key for the chosen algorithm. It then wires a handler whose commands come from registered
 * CommandSets, the built-in "svc" set and external commands, starts the server and writes an info
 * file holding the port. The synchronized start and stop methods share sshServer, executorService
 * and sshdInfoFile, and stopSshServer releases all three.
 */
package org.evdevia.svc.runner.sshd;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.runner.sshd.cmd.SvcCommands;
import org.jline.builtins.ssh.ShellCommand;
import org.jline.builtins.ssh.ShellFactoryImpl;
import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.spi.TerminalProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServicePriority(8)
public class SshdComponent implements Component {
	
	private static final Logger log = LoggerFactory.getLogger(SshdComponent.class);
	
	/** The persist ID of this service. */
	public static final String PID = "org.evdevia.svc.runner.sshd";
	/** Name of the file written to indicate that sshd is open (containing the port number) */
	public static final String INFO_FILENAME = "svc-runner-sshd-info";
	
	/**
	 * Thread pool of the running server, shared by its shell handler and external command
	 * resolver; stored only after a successful start and shut down in stopSshServer.
	 */
	private ExecutorService executorService;
	
	/**
	 * Non-null only while a server is running; startSshServer returns early while it is set, so a
	 * config change must stop the server first.
	 */
	private SshServer sshServer;
	
	/** The sshd info file used for svc-shell. */
	private Path sshdInfoFile;
	
	/**
	 * Writes a one-line file with the SSH port, readable by other local users, so a client can
	 * find the server. On Windows the file goes under the install path's "var" directory and gets
	 * a READ_DATA ACL entry for "Users". Elsewhere it goes into java.io.tmpdir with rw-r--r--
	 * permissions.
	 */
	private void writeInfoFile(int port) throws IOException {
		// A missing os.name property becomes "" and takes the non-Windows branch.
		final boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
		final FileAttribute<?>[] atts; 
		final List<AclEntry> aclEntries;
		final Path tmpdir;
		if (isWindows) {
			// On Windows, read access for the "Users" group is granted via an ACL after the file has been written.
			UserPrincipalLookupService upls = FileSystems.getDefault().getUserPrincipalLookupService();
			final UserPrincipal world = upls.lookupPrincipalByGroupName("Users");
			final AclEntry readAll = AclEntry.newBuilder()
					.setType(AclEntryType.ALLOW)
					.setPermissions(AclEntryPermission.READ_DATA)
					.setPrincipal(world)
					.build();
			atts = null;
			aclEntries = List.of(readAll);
			tmpdir = Path.of(System.getProperty("svc.runner.installPath"), "var");
		} else {
			atts = new FileAttribute[] {PosixFilePermissions.asFileAttribute(
					PosixFilePermissions.fromString("rw-r--r--")
			)};
			aclEntries = null;
			tmpdir = Path.of(System.getProperty("java.io.tmpdir", "/tmp"));
		}
		
		final Path fn = tmpdir.resolve(INFO_FILENAME);
		// A file left by an earlier run is removed so that createFile below does not fail because
		// the file already exists.
		if (Files.exists(fn)) {
			log.warn("Cleaning left-over sshd info file [{}].", fn);
			Files.delete(fn);
		}
		log.info("Writing sshd info file [{}].", fn);
		// On POSIX the file is created with its permissions first and the writer then truncates
		// it. On Windows the writer creates it.
		if (atts != null) {
			sshdInfoFile = Files.createFile(fn, atts);
		}
		try (BufferedWriter w = Files.newBufferedWriter(fn, StandardCharsets.UTF_8)) {
			if (sshdInfoFile == null) {
				sshdInfoFile = fn;
			}
			// For the default port this writes "port=8108" plus the platform line separator.
			w.write("port=" + port + System.lineSeparator());
		}
		if (aclEntries != null) {
			AclFileAttributeView aclv = Files.getFileAttributeView(fn, AclFileAttributeView.class);
			// The existing entries are kept and the "Users" entry is appended, so the owner's
			// access is not replaced.
			List<AclEntry> entries = aclv.getAcl();
			entries.addAll(aclEntries);
			aclv.setAcl(entries);
		}
	}

	@Override
	public void start(ServiceContext svcCtxt) throws Exception {
		final CoreService coreService = svcCtxt.getService(CoreService.class).get();
		final ServiceRegistry registry = svcCtxt.getService(ServiceRegistry.class).get();
		final ConfigurationEngine confEngine = svcCtxt.getService(ConfigurationEngine.class).get();
		final ComponentManager componentManager = svcCtxt.getService(ComponentManager.class).get();
		
		final Path etcDir = coreService.getEtcDir();
		final Path sshdEtcDir;
		// A null etc directory means unit-test mode; the listener still runs, but startSshServer
		// returns without starting anything.
		if (etcDir == null) {
			log.warn("Will not start svc-runner SSHD service in Unit Test mode.");
			sshdEtcDir = null;
		} else {
			sshdEtcDir = etcDir.resolve("sshd.d");
		}
		// The server is started only from this listener, and each configuration update restarts it
		// so that new settings take effect.
		confEngine.listen(PID, config -> {
			stopSshServer();
			startSshServer(svcCtxt, sshdEtcDir, config, registry);
			componentManager.commit();
		});
	}

	@Override
	public void stop(ServiceContext svcCtxt) throws Exception {
		stopSshServer();
	}

	private synchronized void startSshServer(final ServiceContext svcCtxt, final Path etcPathObj, final ConfigWrapper config, final ServiceRegistry registry) {
		if (sshServer != null) {
			if (log.isDebugEnabled()) {
				log.debug("GoGo SSH Server already started.");
			}
			return;
		}
		// No etc directory (Unit Test mode): the server is not started.
		if (etcPathObj == null) {
			return;
		}
		SshServer sshd = SshServer.setUpDefaultServer();

		// Defaults to port 8108 when the configuration has no "port".
		int port = config.getInt("port", 8108);
		sshd.setPort(port);
		// Idle timeout in milliseconds: 10*60*1000 = 600000, ten minutes.
		int timeout = config.getInt("timeout", 10*60*1000 /* 10 minutes */);
		sshd.getProperties().put(CoreModuleProperties.IDLE_TIMEOUT.getName(), timeout);
		final String host = config.getString("host", "127.0.0.1").trim();
		// A blank host or "*" leaves the host unset, so the library's default bind address is
		// used.
		if (!host.isEmpty() && !"*".equals(host)) {
			sshd.setHost(host);
		}
		
		// Restricts the offered ciphers to ChaCha20-Poly1305, AES-CTR and AES-GCM.
		sshd.setCipherFactories(Arrays.asList(new NamedFactory[] {
				BuiltinCiphers.cc20p1305_openssh, 
				BuiltinCiphers.aes256ctr,
				BuiltinCiphers.aes192ctr,
				BuiltinCiphers.aes128ctr,
				BuiltinCiphers.aes256gcm,
				BuiltinCiphers.aes128gcm}));
		
		if (log.isDebugEnabled()) {
			log.debug("GoGo SSH Server's etcPath resolved to [{}].", etcPathObj);
		}
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(etcPathObj.resolve("authorized_keys")));
		
		final String algo = config.getString("hostKeyAlgorithm", "EdDSA");

		final Path keyFile;
		// Each supported algorithm maps to its own key file name in sshd.d; any other value is
		// logged and the server stays stopped without an exception.
		if ("RSA".equals(algo)) {
			keyFile = etcPathObj.resolve("ssh_host_rsa_key");
		} else if ("EdDSA".equals(algo)) {
			keyFile = etcPathObj.resolve("ssh_host_ed25519_key");
		} else if ("EC".equals(algo)) {
			keyFile = etcPathObj.resolve("ssh_host_ecdsa_key");
		} else {
			log.error("Error starting GoGo SSH Server on address [" + host + ":" + port + "], ssh key algorithm ["
					+ algo + "] is not supported.");
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("keyFile = {}", keyFile);
			log.debug("Files.exists(keyFile) = {}", Files.exists(keyFile));
		}
		// A missing host key is generated with a configurable size, defaulting to 3072 bits for
		// RSA and 256 for EdDSA and EC. A generation failure logs the error and leaves the server
		// stopped.
		if (!Files.exists(keyFile)) {
			log.info("Key File [{}] does not exist, trying to generate the host key.", keyFile);
			if ("RSA".equals(algo)) {
				int keySize = config.getInt("hostKeySize", 3072);
				try {
					HostKeyGenerator.generateRSAHostKey(keyFile, keySize);
				} catch (Exception e) {
					log.error("Error generating RSA host key", e);
					return;
				}
			} else if ("EdDSA".equals(algo)) {
				int keySize = config.getInt("hostKeySize", 256);
				try {
					HostKeyGenerator.generateEdDSAHostKey(keyFile, keySize);
				} catch (Exception e) {
					log.error("Error generating EdDSA host key", e);
					return;
				}
			} else if ("EC".equals(algo)) {
				int keySize = config.getInt("hostKeySize", 256);
				try {
					HostKeyGenerator.generateECDSAHostKey(keyFile, keySize);
				} catch (Exception e) {
					log.error("Error generating ECDSA host key", e);
					return;
				}
			} else {
				log.error("Error starting GoGo SSH Server on address [" + host + ":" + port
						+ "], ssh key for algorithm [" + algo + "] cannot be generated.");
				return;
			}
		}

		log.info("Loading {} key file [{}]", algo, keyFile);
		sshd.setKeyPairProvider(new FileKeyPairProvider(keyFile));
		
		ExecutorService es = null;
		try {
			// Every pool thread is named "svc-runner-sshd".
			es = Executors.newCachedThreadPool(r -> new Thread(r, "svc-runner-sshd"));
			
			// Create and configure the GoGo SSH handler
			final Module module = SshdComponent.class.getModule();
			final GogoSshHandler handler = new GogoSshHandler();
			handler.setExecutor(es);
			// The version comes from the module descriptor. If this throws, the catch below logs
			// it and the server is not started.
			handler.setVersion(module.getDescriptor().version().get().toString());
			
			// Set up the dynamic command resolver for services that are registered
			// to provide custom commands
			final GogoCommandResolver dynamicResolver = new GogoCommandResolver();
			// The supplier is queried on each lookup, so CommandSets registered after startup are
			// also found.
			dynamicResolver.setGetCommandSets(() -> registry.getAll(CommandSet.class));
			
			// Set up the svc-runner built in commands
			final GogoCommandResolver builtinResolver = new GogoCommandResolver();
			final Map<String, CommandSet> builtinCommandSets = Map.of("svc", new SvcCommands(svcCtxt));
			builtinResolver.setGetCommandSets(() -> builtinCommandSets);
			
			// Set up the external command resolver
			final ExternalCommandResolver externalResolver = new ExternalCommandResolver();
			externalResolver.setExecutor(es);
			
			// Combine the resolvers into a single resolver
			handler.setResolver(new ListResolver(List.of(dynamicResolver, builtinResolver, externalResolver)));
			
			// The exception is never thrown; it collects provider load failures as suppressed
			// exceptions.
			final IllegalStateException providerErrors = new IllegalStateException("jline3");
			final List<TerminalProvider> providers = TerminalBuilder.builder().getProviders(null, providerErrors);
			final List<String> providerNames = providers.stream().map(p -> p.name()).collect(Collectors.toList());
			log.info("Available jline3 terminal providers are {}", providerNames);
			final Throwable[] supp = providerErrors.getSuppressed();
			if (supp != null && supp.length > 0) {
				final StringBuilder summary = new StringBuilder();
				// The counter is incremented before it is appended, so two failures are numbered
				// "#1" and "#2".
				for (int i = 0; i < supp.length; ) {
					final Throwable sup = supp[i++];
					summary.append("\n  jline3 err #").append(i).append(": ");
					summary.append(sup.toString());
				}
				log.warn("[{}] jline3 terminal providers did not load:{}", supp.length, summary);
				if (log.isDebugEnabled()) {
					log.debug("jline3 TerminalProvider load error details:", providerErrors);
				}
			}

			// Then set up the SSHD factories with our SSH handler
			final ShellFactoryImpl shellFactory = new ShellFactoryImpl(handler.interactiveHandler());
			sshd.setShellFactory(shellFactory);
			// Handles "ssh host command" requests without an interactive shell, passing the
			// command text to the execute handler.
			sshd.setCommandFactory((channel, command) -> new ShellCommand(handler.executeHandler(), command));
			
			if (log.isInfoEnabled()) {
				log.info("Starting GoGo SSH Server on address [" + host + ":" + port + "]...");
			}
			sshd.start();
			// The fields are assigned only after start() succeeds, so a failed start leaves
			// sshServer null and the next configuration tries again.
			sshServer = sshd;
			executorService = es;
			if (log.isInfoEnabled()) {
				log.info("Successfully started GoGo SSH Server on address [" + host + ":" + port + "].");
			}
			
			try {
				// The info file is written only once the server is listening.
				writeInfoFile(port);
			} catch (IOException e) {
				// Log as warning only: if the info file was not written properly
				// svc-shell might not work, but the server itself keeps running.
				log.warn("Error writing SSHD info file, svc-shell might not work as expected.", e);
			}
		} catch (Throwable e) {
			// Any failure, including Errors, is logged rather than thrown. The pool is shut down
			// here because it was not yet stored in executorService.
			log.error("Error starting GoGo SSH Server on address [" + host + ":" + port + "]", e);
			if (es != null) {
				es.shutdownNow();
			}
		}
	}

	/**
	 * Synchronized with startSshServer so that a restart from the listener cannot interleave with
	 * a stop.
	 */
	private synchronized void stopSshServer() {
		if (sshServer != null) {
			SshServer sshd = sshServer;
			// The field is cleared before stop() so that even a failed stop lets the next start
			// proceed.
			sshServer = null;
			try {
				if (log.isInfoEnabled()) {
					log.info("Stopping GoGo SSH Server on address ["
							+ sshd.getHost()
							+ ":"
							+ sshd.getPort() + "]...");
				}
				sshd.stop();
				if (log.isInfoEnabled()) {
					log.info("Successfully stopped GoGo SSH Server on address ["
							+ sshd.getHost()
							+ ":"
							+ sshd.getPort() + "].");
				}
			} catch (Exception e) {
				log.warn("Error stopping GoGo SSH Server on address ["
						+ sshd.getHost()
						+ ":"
						+ sshd.getPort()
						+ "]", e);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("GoGo SSH Server already stopped.");
			}
		}
		// The pool is shut down even if no server was running.
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		if (sshdInfoFile != null) {
			try {
				Files.delete(sshdInfoFile);
			} catch (IOException e) {
				log.warn("Error deleting sshd info file [" + sshdInfoFile + "]", e);
			}
			// Cleared even when deletion fails, so the next start tracks its own file.
			sshdInfoFile = null;
		}
	}
}

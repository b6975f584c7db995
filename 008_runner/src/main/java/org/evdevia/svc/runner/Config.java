/*
 * Holds the runner's settings in static state set up when the class is initialised: the etc folder
 * comes from svc.runner.etcPath, else from the etc folder under svc.runner.installPath, else it is
 * null, and the properties file is loaded from that folder. getProperty prefers the file with
 * variable substitution and falls back to system properties; the typed getters and
 * getSortedLayerConfigs build on it. The last two methods change JVM-wide state: one registers the
 * EdDSA security provider, the other replaces the default SSLContext with one that also trusts the
 * certificates of the tls.d folder.
 */
package org.evdevia.svc.runner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.i2p.crypto.eddsa.EdDSASecurityProvider;

/**
 * The runner's settings, read once: the etc folder from system properties and the properties of
 * its svc-runner.properties file.
 */
public abstract class Config {

	private static final Logger log = LoggerFactory.getLogger(Config.class);

	public static final String INSTALL_PATH_PROPERTY = "svc.runner.installPath";
	public static final String ETC_PATH_PROPERTY = "svc.runner.etcPath";
	public static final String THROWABLE_HISTORY_SIZE_PROPERTY = "svc.runner.throwableHistorySize";
	public static final String PROPERTIES_FILE = "svc-runner.properties";
	public static final String SECRETS_FILE = "svc-runner-secrets.properties";
	public static final String TLS_ROOT_CAS_FOLDER = "tls.d";
	/**
	 * A layer is configured by svc.runner.layer.LABEL.path (its module path folder), and
	 * optionally .parent (the label of its parent layer, the boot layer if absent) and .opens
	 * (comma separated module/package=target directives).
	 */
	public static final Pattern LAYER_PATH_PATTERN = Pattern.compile("^svc\\.runner\\.layer\\.([^.]+)\\.path$");

	/**
	 * Static fields are initialised in the order they appear, so etcDir must come before
	 * properties, which reads it.
	 */
	private static final Path etcDir = findEtcDir();
	private static final Properties properties = loadProperties(etcDir);

	private static Path findEtcDir() {
		String etcPath = System.getProperty(ETC_PATH_PROPERTY);
		// An explicit etc path takes precedence over the install path.
		if (etcPath != null)
			return Path.of(etcPath);
		String installPath = System.getProperty(INSTALL_PATH_PROPERTY);
		return installPath == null ? null : Path.of(installPath, "etc");
	}

	private static Properties loadProperties(Path etcDir) {
		Properties props = new Properties();
		if (etcDir != null)
			loadIfExists(props, etcDir.resolve(PROPERTIES_FILE));
		return props;
	}

	private static void loadIfExists(Properties props, Path file) {
		// A missing file adds nothing; a read error throws IllegalStateException, which during
		// class initialisation surfaces as ExceptionInInitializerError.
		if (!Files.isRegularFile(file))
			return;
		try (InputStream is = Files.newInputStream(file)) {
			props.load(is);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read [" + file + "]", e);
		}
	}

	/**
	 * Null means unit test mode: no etc folder is configured.
	 */
	public static Path getEtcDir() {
		return etcDir;
	}

	public static String getProperty(String key) {
		// A key of the file is resolved by VariableSubstition against the file's properties; only
		// a key absent from the file falls back to system properties.
		if (properties.containsKey(key))
			return VariableSubstition.substConfigProps(key, properties);
		return System.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		String ret = getProperty(key);
		return ret == null ? def : ret;
	}

	public static int getIntProperty(String key, int def) {
		String ret = getProperty(key);
		// The value is trimmed before parsing; a value that is not a number throws
		// NumberFormatException instead of giving the default.
		return ret == null ? def : Integer.parseInt(ret.trim());
	}

	public static boolean getBooleanProperty(String key, boolean def) {
		String ret = getProperty(key);
		// parseBoolean gives false for any value except "true" in any case, so a mistyped value
		// reads as false, not as the default.
		return ret == null ? def : Boolean.parseBoolean(ret.trim());
	}

	public static int getThrowableHistorySize() {
		return getIntProperty(THROWABLE_HISTORY_SIZE_PROPERTY, 5);
	}

	/**
	 * The configured layers, keyed by layer key, so a parent sorts before its children.
	 */
	public static SortedMap<String, LayerConfig> getSortedLayerConfigs() {
		Map<String, LayerConfig> unresolved = new HashMap<>();
		// Only a .path key defines a layer; a .parent or .opens key without one is ignored.
		for (String name : properties.stringPropertyNames()) {
			Matcher m = LAYER_PATH_PATTERN.matcher(name);
			if (m.matches()) {
				// The label is the part between "layer." and ".path", and it cannot contain a dot.
				String label = m.group(1);
				String prefix = "svc.runner.layer." + label;
				List<OpensDirective> opens = new ArrayList<>();
				String opensProp = getProperty(prefix + ".opens");
				// A blank .opens value gives no directives; otherwise the value is split on
				// commas, surrounding spaces included, and each part is parsed by
				// OpensDirective.of, which throws when a part is malformed.
				if (opensProp != null && !opensProp.isBlank())
					for (String directive : opensProp.trim().split("\\s*,\\s*"))
						opens.add(OpensDirective.of(directive));
				unresolved.put(label,
						LayerConfig.ofUnresolved(label, Path.of(getProperty(name)), getProperty(prefix + ".parent"), opens));
			}
		}
		SortedMap<String, LayerConfig> ret = new TreeMap<>();
		// resolve is given every unresolved layer so it can follow the parent labels, and the key
		// it returns sorts each parent before its children.
		for (LayerConfig lc : unresolved.values())
			ret.put(lc.resolve(unresolved), lc);
		return ret;
	}

	/**
	 * Adds the encrypted values of the secrets file in the etc folder, if there is one.
	 */
	public static void loadSecretsProperties(Properties props) {
		// Without an etc folder, props is left unchanged.
		if (etcDir != null)
			loadIfExists(props, etcDir.resolve(SECRETS_FILE));
	}

	public static void registerSecurityProviders() {
		// The provider is added only when none named EdDSA is present, so calling this again does
		// nothing.
		if (Security.getProvider("EdDSA") == null) {
			Security.addProvider(new EdDSASecurityProvider());
			log.info("Registered security provider [EdDSA].");
		}
	}

	/**
	 * Certificates in the tls.d folder of etc are trusted in addition to the JVM's default roots.
	 */
	public static void registerTLSRootCAs() throws Exception {
		Path dir = etcDir == null ? null : etcDir.resolve(TLS_ROOT_CAS_FOLDER);
		if (dir == null || !Files.isDirectory(dir))
			return;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null initialises an empty keystore, which setCertificateEntry requires.
		ks.load(null, null);
		TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising with a null KeyStore makes the factory use the JVM's default trust store.
		defaults.init((KeyStore) null);
		int n = 0;
		// The default roots are copied into the new keystore so that the new context still trusts
		// them; n gives every alias a unique number.
		for (var tm : defaults.getTrustManagers())
			if (tm instanceof X509TrustManager xtm)
				for (X509Certificate c : xtm.getAcceptedIssuers())
					ks.setCertificateEntry("default-" + n++, c);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try (Stream<Path> files = Files.list(dir)) {
			// Sorting the files makes the order of the aliases the same on every start; each file
			// may hold several certificates.
			for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
				try (InputStream is = Files.newInputStream(file)) {
					for (Certificate c : cf.generateCertificates(is)) {
						// An alias is the file name plus the running counter, so certificates from
						// one file, or of the same name, never overwrite each other.
						ks.setCertificateEntry(file.getFileName() + "-" + n++, c);
						log.info("Trusting TLS root certificate [{}] from [{}].", ((X509Certificate) c).getSubjectX500Principal(), file);
					}
				}
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// Sets the JVM-wide default, so code that asks for the default SSLContext after this call
		// gets the context with the extra roots.
		SSLContext.setDefault(ctx);
	}
}

/*
 * Encrypts a value with one store, decrypts it with a second store over the same properties, and
 * checks the failures.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SecretsStoreTest {

	/**
	 * A 32-byte master key in Base64.
	 */
	private static final String MK = Base64.getEncoder().encodeToString(new byte[32]);

	@Test
	void encryptedValuesDecryptOnlyForTheirPidAndKey() throws Exception {
		SecretsStore store = new SecretsStore(new Properties(), MK);
		store.encrypt("a.b", "pw", "geheim");
		SecretsStore reader = new SecretsStore(store.getProperties(), MK);
		assertEquals("geheim", reader.decrypt("a.b", "pw"));
		// A key that was never stored gives null rather than an error.
		assertEquals(null, reader.decrypt("a.b", "other"));
		// The pid is bound to the stored value, so reading it under another pid throws.
		assertThrows(Exception.class, () -> reader.decrypt("a.c", "pw"));
		store.getProperties().setProperty("x", "{DES,abc}def");
		// A value in a form the store doesn't accept throws.
		assertThrows(IllegalArgumentException.class, () -> reader.decrypt("a.b", "x"));
		// A master key of another form than MK is refused when the store is built.
		assertThrows(IllegalArgumentException.class, () -> new SecretsStore(new Properties(), "AAAA"));
	}
}

/*
 * Sustituto del almacén de certificados "My" de Windows (KeyStore "Windows-MY" del proveedor SunMSCAPI, que sólo existe
 * en Windows): lo sirve, sólo para lectura, desde el PKCS#12 que indica la propiedad del sistema almacenWindows.fichero
 * (lo crea PkiPruebas con la contraseña fija PkiPruebas.CLAVE). Se registra con -Djava.security.properties=stubs/java.security.
 */
package es.calteto.firmaJava.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Proveedor que registra el KeyStore "Windows-MY" de pruebas (con el nombre del proveedor real, SunMSCAPI).
 */
public class ProveedorWindowsMY extends Provider {
	/**
	 * Registra el almacén.
	 */
	public ProveedorWindowsMY() {
		super("SunMSCAPI", "17", "Sustituto de pruebas del almacén Windows-MY sobre un PKCS#12");
		// Only the Windows-MY keystore type is registered under the SunMSCAPI name, while the real
		// SunMSCAPI provider also offers Windows-ROOT and signature and cipher services, so any
		// code that asks this stub for them finds nothing.
		put("KeyStore.Windows-MY", Almacen.class.getName());
	}

	/**
	 * Almacén Windows-MY de sólo lectura: las entradas del PKCS#12 de pruebas.
	 */
	public static class Almacen extends KeyStoreSpi {
		/** Entradas por alias. */
		private final Map<String, PrivateKeyEntry> entradas = new LinkedHashMap<>();
		/** Momento de la carga. */
		private final Date fecha = new Date();

		/**
		 * Carga el PKCS#12 de almacenWindows.fichero; como el almacén real, no usa ni flujo ni contraseña.
		 */
		@Override
		public void engineLoad(InputStream flujo, char[] clave) throws IOException {
			String ruta = System.getProperty("almacenWindows.fichero");
			if (ruta == null) {
				throw new IOException("Falta la propiedad del sistema almacenWindows.fichero");
			}
			try (InputStream is = new FileInputStream(ruta)) {
				KeyStore p12 = KeyStore.getInstance("PKCS12");
				p12.load(is, PkiPruebas.CLAVE.toCharArray());
				entradas.clear();
				for (String alias : Collections.list(p12.aliases())) {
					entradas.put(alias, (PrivateKeyEntry) p12.getEntry(alias, new PasswordProtection(PkiPruebas.CLAVE.toCharArray())));
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(ruta, e);
			}
		}

		/** La contraseña no se usa (puede ser null). */
		@Override
		public Key engineGetKey(String alias, char[] clave) {
			return entradas.containsKey(alias) ? entradas.get(alias).getPrivateKey() : null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return entradas.containsKey(alias) ? entradas.get(alias).getCertificateChain() : null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return entradas.containsKey(alias) ? entradas.get(alias).getCertificate() : null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return entradas.containsKey(alias) ? fecha : null;
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(entradas.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entradas.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return entradas.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return entradas.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return entradas.keySet().stream().filter(a -> entradas.get(a).getCertificate().equals(cert)).findFirst().orElse(null);
		}

		/** Sólo lectura. */
		@Override
		public void engineSetKeyEntry(String alias, Key clave, char[] contrasena, Certificate[] cadena) throws KeyStoreException {
			// The real Windows-MY store accepts new key entries and writes them into the user's
			// Windows certificate store, while this stub always refuses them, as it does the other
			// writes below.
			throw new KeyStoreException("Almacén de sólo lectura");
		}

		/** Sólo lectura. */
		@Override
		public void engineSetKeyEntry(String alias, byte[] clave, Certificate[] cadena) throws KeyStoreException {
			throw new KeyStoreException("Almacén de sólo lectura");
		}

		/** Sólo lectura. */
		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Almacén de sólo lectura");
		}

		/** Sólo lectura. */
		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("Almacén de sólo lectura");
		}

		/** Sólo lectura. */
		@Override
		public void engineStore(OutputStream flujo, char[] clave) throws IOException {
			throw new IOException("Almacén de sólo lectura");
		}
	}
}

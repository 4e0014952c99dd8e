/*
 * Sustituto de la PKI real (autoridades de certificación, DNIe, autoridad de sellado de tiempo) y de los almacenes del
 * usuario: crea al vuelo una PKI de pruebas y guarda sus usuarios en el almacén "Windows-MY" sustituto (un PKCS#12),
 * en un perfil NSS de Mozilla y en un token SoftHSM2 que hace de tarjeta de firma.
 */
package es.calteto.firmaJava.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * PKI de pruebas. Crea en la carpeta dada:
 * <ul>
 * <li>pki/ac.p12: claves y cadenas de las AC ({@link #AC}, {@link #AC_DNIE}) y de la TSA ({@link #TSA}), contraseña {@link #CLAVE};</li>
 * <li>pki/registro.properties: registro de las AC, número de serie (decimal) = AC emisora[;revocación en ms];</li>
 * <li>pki/windows-my.p12: los usuarios con su clave y cadena, contraseña {@link #CLAVE};</li>
 * <li>pki/mozilla: perfil NSS (sin contraseña) con los mismos usuarios;</li>
 * <li>softhsm2.conf y softhsm-tokens: token SoftHSM2 {@link #ETIQUETA} (PIN {@link #PIN}) con los mismos usuarios.</li>
 * </ul>
 */
public class PkiPruebas {
	/** Contraseña fija de ac.p12 y windows-my.p12. */
	public static final String CLAVE = "pruebas";
	/** Etiqueta, PIN y PIN de administrador del token SoftHSM. */
	public static final String ETIQUETA = "Tarjeta", PIN = "1234", PIN_SO = "123456";
	/** Biblioteca PKCS#11 de SoftHSM2. */
	public static final String LIBRERIA = "/usr/lib/softhsm/libsofthsm2.so";
	/** CN (y alias en ac.p12) de la AC raíz, de la AC del DNIe y de la TSA. */
	public static final String AC = "AC Pruebas", AC_DNIE = "AC DNIE 001", TSA = "TSA Pruebas";
	/** Un día en milisegundos. */
	private static final long DIA = 86400000L;

	/**
	 * Crea la PKI y los almacenes en dir si no están ya hechos. La JVM debe tener en su entorno
	 * SOFTHSM2_CONF=dir/softhsm2.conf.
	 * @param dir Carpeta de la PKI.
	 * @return La misma carpeta.
	 * @throws Exception Si falla algún paso.
	 */
	public static synchronized File preparar(File dir) throws Exception {
		File pki = new File(dir, "pki"), marca = new File(pki, "completo"), conf = new File(dir, "softhsm2.conf");
		if (marca.isFile()) {
			return dir;
		}
		String entorno = System.getenv("SOFTHSM2_CONF");
		if (entorno == null || !new File(entorno).getCanonicalFile().equals(conf.getCanonicalFile())) {
			throw new IllegalStateException("La variable de entorno SOFTHSM2_CONF debe valer " + conf.getAbsolutePath());
		}
		File tokens = new File(dir, "softhsm-tokens"), mozilla = new File(pki, "mozilla"), windows = new File(pki, "windows-my.p12");
		borrar(pki);
		borrar(tokens);
		mozilla.mkdirs();
		tokens.mkdirs();
		long ahora = System.currentTimeMillis();
		Properties registro = new Properties();
		KeyStore acs = KeyStore.getInstance("PKCS12"), usuarios = KeyStore.getInstance("PKCS12");
		acs.load(null, null);
		usuarios.load(null, null);
		PasswordProtection proteccion = new PasswordProtection(CLAVE.toCharArray());
		Extension[] extAC = { new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()), uso(KeyUsage.keyCertSign | KeyUsage.cRLSign) };
		acs.setEntry(AC, emitir(acs, registro, AC, null, ahora - DIA, ahora + 7300 * DIA, extAC), proteccion);
		acs.setEntry(AC_DNIE, emitir(acs, registro, AC_DNIE, AC, ahora - DIA, ahora + 7300 * DIA, extAC), proteccion);
		acs.setEntry(TSA, emitir(acs, registro, TSA, AC, ahora - DIA, ahora + 7300 * DIA,
				new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded())), proteccion);
		Map<String, PrivateKeyEntry> lista = new LinkedHashMap<>();
		Extension firma = uso(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		lista.put("Usuario Valido", emitir(acs, registro, "Usuario Valido", AC, ahora - DIA, ahora + 3650 * DIA, firma));
		lista.put("Usuario Revocado", emitir(acs, registro, "Usuario Revocado", AC, ahora - DIA, ahora + 3650 * DIA, firma));
		lista.put("Usuario Caducado", emitir(acs, registro, "Usuario Caducado", AC, ahora - 730 * DIA, ahora - DIA, firma));
		lista.put("Usuario Futuro", emitir(acs, registro, "Usuario Futuro", AC, ahora + 1825 * DIA, ahora + 3650 * DIA, firma));
		lista.put("DNIe Firma", emitir(acs, registro, "DNIe Firma", AC_DNIE, ahora - DIA, ahora + 3650 * DIA, uso(KeyUsage.nonRepudiation)));
		lista.put("DNIe Autenticacion", emitir(acs, registro, "DNIe Autenticacion", AC_DNIE, ahora - DIA, ahora + 3650 * DIA, uso(KeyUsage.digitalSignature)));
		// The revocation exists only as this line in registro.properties, which ServidorPruebas
		// reads to answer OCSP, and no CRL is issued, even though the CAs carry the cRLSign usage.
		registro.setProperty(((X509Certificate) lista.get("Usuario Revocado").getCertificate()).getSerialNumber().toString(), AC + ";" + (ahora - 3600000L));
		for (Map.Entry<String, PrivateKeyEntry> e : lista.entrySet()) {
			usuarios.setEntry(e.getKey(), e.getValue(), proteccion);
		}
		try (OutputStream os = new FileOutputStream(new File(pki, "ac.p12"))) {
			acs.store(os, CLAVE.toCharArray());
		}
		try (OutputStream os = new FileOutputStream(new File(pki, "registro.properties"))) {
			registro.store(os, "Registro de las AC de pruebas: serie = AC emisora[;instante de revocacion en ms]");
		}
		try (OutputStream os = new FileOutputStream(windows)) {
			usuarios.store(os, CLAVE.toCharArray());
		}
		// Perfil de Mozilla (NSS): pk12util importa las claves y sus cadenas
		ejecutar("certutil", "-N", "-d", "sql:" + mozilla.getAbsolutePath(), "--empty-password");
		ejecutar("pk12util", "-i", windows.getAbsolutePath(), "-d", "sql:" + mozilla.getAbsolutePath(), "-W", CLAVE, "-K", "");
		// Tarjeta: token SoftHSM2 en dir/softhsm-tokens, con las claves escritas por SunPKCS11
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		ejecutar("softhsm2-util", "--init-token", "--free", "--label", ETIQUETA, "--pin", PIN, "--so-pin", PIN_SO);
		Provider p11 = Security.getProvider("SunPKCS11").configure("--name=" + ETIQUETA + "\nlibrary=" + LIBRERIA + "\n");
		KeyStore tarjeta = KeyStore.getInstance("PKCS11", p11);
		tarjeta.load(null, PIN.toCharArray());
		for (Map.Entry<String, PrivateKeyEntry> e : lista.entrySet()) {
			tarjeta.setKeyEntry(e.getKey(), e.getValue().getPrivateKey(), null, e.getValue().getCertificateChain());
		}
		((AuthProvider) p11).logout();
		Files.writeString(marca.toPath(), new Date(ahora).toString());
		return dir;
	}

	/**
	 * Emite un certificado RSA 2048 con clave nueva y lo apunta en el registro de su AC.
	 * @param acs Almacén de las AC.
	 * @param registro Registro de las AC.
	 * @param cn CN del sujeto.
	 * @param emisor Alias de la AC emisora en acs, o null si es autofirmado.
	 * @param desde Inicio de validez (ms).
	 * @param hasta Fin de validez (ms).
	 * @param extensiones Extensiones además de los identificadores de clave.
	 * @return Clave privada y cadena.
	 */
	private static PrivateKeyEntry emitir(KeyStore acs, Properties registro, String cn, String emisor, long desde, long hasta,
			Extension... extensiones) throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
		generador.initialize(2048);
		KeyPair par = generador.generateKeyPair();
		PrivateKeyEntry ac = emisor == null ? null : (PrivateKeyEntry) acs.getEntry(emisor, new PasswordProtection(CLAVE.toCharArray()));
		X500Principal sujeto = new X500Principal("CN=" + cn);
		BigInteger serie = new BigInteger(63, new SecureRandom());
		JcaX509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(ac == null ? sujeto
				: ((X509Certificate) ac.getCertificate()).getSubjectX500Principal(), serie, new Date(desde), new Date(hasta), sujeto, par.getPublic());
		JcaX509ExtensionUtils utiles = new JcaX509ExtensionUtils();
		constructor.addExtension(Extension.subjectKeyIdentifier, false, utiles.createSubjectKeyIdentifier(par.getPublic()));
		if (ac != null) {
			constructor.addExtension(Extension.authorityKeyIdentifier, false, utiles.createAuthorityKeyIdentifier((X509Certificate) ac.getCertificate()));
		}
		for (Extension extension : extensiones) {
			constructor.addExtension(extension);
		}
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				constructor.build(new JcaContentSignerBuilder("SHA256withRSA").build(ac == null ? par.getPrivate() : ac.getPrivateKey())));
		registro.setProperty(serie.toString(), emisor == null ? cn : emisor);
		Certificate[] cadena = { cert };
		if (ac != null) {
			cadena = Stream.concat(Stream.of(cert), Stream.of(ac.getCertificateChain())).toArray(Certificate[]::new);
		}
		return new PrivateKeyEntry(par.getPrivate(), cadena);
	}

	/**
	 * Extensión keyUsage: crítica en las AC; no crítica en los usuarios, para que Signature.initVerify(Certificate)
	 * admita también el certificado sólo de nonRepudiation.
	 * @param bits Usos (constantes de KeyUsage).
	 */
	private static Extension uso(int bits) throws IOException {
		return new Extension(Extension.keyUsage, (bits & KeyUsage.keyCertSign) != 0, new KeyUsage(bits).getEncoded());
	}

	/**
	 * Ejecuta una orden externa y falla si no acaba bien.
	 * @param orden Orden y argumentos.
	 */
	private static void ejecutar(String... orden) throws Exception {
		Process proceso = new ProcessBuilder(orden).redirectErrorStream(true).start();
		String salida = new String(proceso.getInputStream().readAllBytes());
		if (proceso.waitFor() != 0) {
			throw new IOException(String.join(" ", orden) + ": " + salida);
		}
	}

	/**
	 * Borra una carpeta con su contenido, si existe.
	 * @param carpeta Carpeta a borrar.
	 */
	private static void borrar(File carpeta) throws IOException {
		if (carpeta.exists()) {
			try (Stream<Path> rutas = Files.walk(carpeta.toPath())) {
				rutas.sorted(Comparator.reverseOrder()).forEach(r -> r.toFile().delete());
			}
		}
	}

	/**
	 * Crea la PKI en la carpeta indicada (con SOFTHSM2_CONF=carpeta/softhsm2.conf en el entorno).
	 * @param args Carpeta.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("PKI de pruebas en " + preparar(new File(args[0])).getAbsolutePath());
	}
}

/*
 * Sustituto del servidor OCSP (OCSPserverURL) y del servidor de sellos de tiempo RFC 3161 (timeStampServerURL):
 * un servidor HTTP sólo en 127.0.0.1 que responde con BouncyCastle a partir de los registros de la PKI de pruebas
 * (PkiPruebas): POST /ocsp y POST /tsa.
 */
package es.calteto.firmaJava.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Servidor OCSP y de sellos de tiempo de pruebas: http://127.0.0.1:PUERTO/ocsp y http://127.0.0.1:PUERTO/tsa.
 */
public class ServidorPruebas {
	/** Política fija de los sellos de tiempo. */
	public static final String POLITICA = "1.2.3.4.1";
	/** Servidor HTTP. */
	private final HttpServer servidor;
	/** Claves y certificados de las AC y la TSA. */
	private final KeyStore acs = KeyStore.getInstance("PKCS12");
	/** Registro de las AC: serie = AC emisora[;revocación en ms]. */
	private final Properties registro = new Properties();
	/** Último número de serie de sello emitido. */
	private final AtomicLong serie = new AtomicLong(System.currentTimeMillis());

	/** Respuesta a una petición DER. */
	private interface Respuesta {
		/**
		 * @param peticion Cuerpo de la petición.
		 * @return Cuerpo de la respuesta.
		 */
		byte[] dar(byte[] peticion) throws Exception;
	}

	/**
	 * Carga los registros de la PKI (creándola si falta) y arranca el servidor.
	 * @param dir Carpeta de la PKI.
	 * @param puerto Puerto, 0 para uno libre.
	 */
	private ServidorPruebas(File dir, int puerto) throws Exception {
		File pki = new File(PkiPruebas.preparar(dir), "pki");
		try (InputStream is = new FileInputStream(new File(pki, "ac.p12"))) {
			acs.load(is, PkiPruebas.CLAVE.toCharArray());
		}
		try (InputStream is = new FileInputStream(new File(pki, "registro.properties"))) {
			registro.load(is);
		}
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/ocsp", i -> responder(i, "application/ocsp-response", this::ocsp));
		servidor.createContext("/tsa", i -> responder(i, "application/timestamp-reply", this::tsa));
		servidor.start();
	}

	/**
	 * Arranca el servidor.
	 * @param dir Carpeta de la PKI (se prepara si falta).
	 * @param puerto Puerto, 0 para uno libre.
	 * @return El servidor arrancado.
	 * @throws Exception Si no se puede arrancar.
	 */
	public static ServidorPruebas arrancar(File dir, int puerto) throws Exception {
		return new ServidorPruebas(dir, puerto);
	}

	/**
	 * Puerto en el que escucha.
	 */
	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	/**
	 * Para el servidor.
	 */
	public void parar() {
		servidor.stop(0);
	}

	/**
	 * Atiende un POST: 200 con la respuesta, o 400 con el error en texto.
	 * @param intercambio Petición HTTP.
	 * @param tipo Content-Type de la respuesta.
	 * @param respuesta Cálculo de la respuesta.
	 */
	private static void responder(HttpExchange intercambio, String tipo, Respuesta respuesta) throws IOException {
		byte[] salida;
		int codigo = 200;
		try {
			// Only POST is accepted, while OCSP over HTTP also allows a GET request with the
			// encoded request in the URL, so a client that uses GET gets a 400 here.
			if (!"POST".equals(intercambio.getRequestMethod())) {
				throw new IOException("Sólo se admite POST");
			}
			salida = respuesta.dar(intercambio.getRequestBody().readAllBytes());
		} catch (Exception e) {
			codigo = 400;
			tipo = "text/plain; charset=UTF-8";
			salida = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(codigo, salida.length);
		intercambio.getResponseBody().write(salida);
		intercambio.close();
	}

	/**
	 * Respuesta OCSP: good, revoked o unknown según el registro de la AC emisora; la firma la AC emisora del
	 * primer certificado pedido (o la raíz si no es de ninguna) e incluye su certificado.
	 * @param datos OCSPRequest DER.
	 * @return OCSPResponse DER.
	 */
	private byte[] ocsp(byte[] datos) throws Exception {
		OCSPReq peticion = new OCSPReq(datos);
		DigestCalculatorProvider resumenes = new JcaDigestCalculatorProviderBuilder().build();
		Req[] lista = peticion.getRequestList();
		String[] emisores = new String[lista.length];
		for (int i = 0; i < lista.length; i++) {
			for (String ac : new String[] { PkiPruebas.AC, PkiPruebas.AC_DNIE }) {
				if (lista[i].getCertID().matchesIssuer(certificado(ac), resumenes)) {
					emisores[i] = ac;
				}
			}
		}
		String firmante = lista.length > 0 && emisores[0] != null ? emisores[0] : PkiPruebas.AC;
		X509CertificateHolder cert = certificado(firmante);
		BasicOCSPRespBuilder constructor = new BasicOCSPRespBuilder(new RespID(cert.getSubject()));
		for (int i = 0; i < lista.length; i++) {
			CertificateID id = lista[i].getCertID();
			String[] anotacion = registro.getProperty(id.getSerialNumber().toString(), "").split(";");
			// A serial that is absent from the registry, or that is recorded under a different CA
			// from the one the request names, is answered as unknown rather than as an error.
			constructor.addResponse(id, emisores[i] == null || !anotacion[0].equals(emisores[i]) ? new UnknownStatus()
					: anotacion.length > 1 ? new RevokedStatus(new Date(Long.parseLong(anotacion[1])), CRLReason.keyCompromise)
					: CertificateStatus.GOOD);
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, constructor.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(entrada(firmante).getPrivateKey()), new X509CertificateHolder[] { cert }, new Date())).getEncoded();
	}

	/**
	 * Respuesta RFC 3161 sobre la huella pedida, firmada por la TSA (su certificado va si la petición lo pide).
	 * @param datos TimeStampReq DER.
	 * @return TimeStampResp DER.
	 */
	private byte[] tsa(byte[] datos) throws Exception {
		X509Certificate cert = (X509Certificate) entrada(PkiPruebas.TSA).getCertificate();
		TimeStampTokenGenerator generador = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				entrada(PkiPruebas.TSA).getPrivateKey(), cert), new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier(POLITICA));
		generador.addCertificates(new JcaCertStore(List.of(cert)));
		return new TimeStampResponseGenerator(generador, TSPAlgorithms.ALLOWED)
				.generate(new TimeStampRequest(datos), BigInteger.valueOf(serie.incrementAndGet()), new Date()).getEncoded();
	}

	/**
	 * Clave y cadena de una AC o de la TSA.
	 * @param alias Alias en ac.p12.
	 */
	private PrivateKeyEntry entrada(String alias) throws Exception {
		return (PrivateKeyEntry) acs.getEntry(alias, new PasswordProtection(PkiPruebas.CLAVE.toCharArray()));
	}

	/**
	 * Certificado de una AC.
	 * @param alias Alias en ac.p12.
	 */
	private X509CertificateHolder certificado(String alias) throws Exception {
		return new JcaX509CertificateHolder((X509Certificate) acs.getCertificate(alias));
	}

	/**
	 * Arranca el servidor para la orden de arranque.
	 * @param args Carpeta de la PKI y puerto.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Servidor OCSP y TSA de pruebas en http://127.0.0.1:" + arrancar(new File(args[0]), Integer.parseInt(args[1])).getPuerto());
	}
}

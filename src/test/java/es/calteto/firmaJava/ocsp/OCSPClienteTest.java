/*
 * Checks OCSPCliente against the test responder: status codes 0, 1 and 2 for good, revoked and
 * unknown, and the errors raised when the server or the proxy cannot be reached. The server is
 * started once for the class on a port it picks and stopped after all tests; certificates come
 * from the Windows-MY test store.
 */
package es.calteto.firmaJava.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import es.calteto.firmaJava.stubs.PkiPruebas;
import es.calteto.firmaJava.stubs.ServidorPruebas;

import java.io.File;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cliente OCSP contra el respondedor de pruebas; el emisor sale del almacén Windows-MY sustituto.
 */
public class OCSPClienteTest {
	private static ServidorPruebas servidor;
	private static KeyStore almacen;

	@BeforeClass
	public static void arrancar() throws Exception {
		// preparar returns the folder it prepared, which is passed straight to arrancar with port
		// 0.
		servidor = ServidorPruebas.arrancar(PkiPruebas.preparar(
				new File(System.getProperty("almacenWindows.fichero")).getParentFile().getParentFile()), 0);
		almacen = KeyStore.getInstance("Windows-MY");
		almacen.load(null, null);
	}

	@AfterClass
	public static void parar() {
		servidor.parar();
	}

	private static OCSPCliente cliente() {
		return new OCSPCliente("http://127.0.0.1:" + servidor.getPuerto() + "/ocsp");
	}

	private static X509Certificate cert(String alias) throws Exception {
		return (X509Certificate) almacen.getCertificate(alias);
	}

	/** Puerto en el que no escucha nadie. */
	private static int puertoLibre() throws Exception {
		// Binding port 0 and closing the socket gives a port that nothing is listening on right
		// after.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void valido() throws Exception {
		RespuestaOCSP r = cliente().validateCert(cert("usuario valido"));
		// 0 means good, and a good answer also carries the encoded response.
		assertEquals(0, r.getNroRespuesta());
		assertNotNull(r.getRespuestaCodificada());
	}

	@Test
	public void revocado() throws Exception {
		assertEquals(1, cliente().validateCert(cert("usuario revocado")).getNroRespuesta());
	}

	@Test
	public void desconocido() throws Exception {
		// Emitido por AC Pruebas, pero preguntado como si lo emitiera la AC del DNIe: ésta no lo conoce.
		X509Certificate acDnie = (X509Certificate) almacen.getCertificateChain("dnie firma")[1];
		RespuestaOCSP r = cliente().validateCert(cert("usuario valido"), acDnie);
		assertEquals(2, r.getNroRespuesta());
		// The message for status 2 is the ocsp.estado2 resource.
		assertEquals(I18n.getResource("ocsp.estado2"), r.getMensajeRespuesta());
	}

	@Test(expected = OCSPClienteError.class)
	public void servidorParado() throws Exception {
		// A connection failure to the responder surfaces as OCSPClienteError.
		new OCSPCliente("http://127.0.0.1:" + puertoLibre() + "/ocsp").validateCert(cert("usuario valido"));
	}

	@Test(expected = OCSPProxyException.class)
	public void proxyParado() throws Exception {
		// The responder is running, but the proxy port has no listener, so the failure surfaces as
		// OCSPProxyException instead of OCSPClienteError.
		new OCSPCliente("http://127.0.0.1:" + servidor.getPuerto() + "/ocsp", "127.0.0.1", puertoLibre(), null, null)
				.validateCert(cert("usuario valido"));
	}
}

/*
 * Checks that the last step of the signing wizard writes XAdES-T and XAdES-XL signatures whose
 * timestamps and OCSP data come from the local test server, and that it refuses a revoked
 * certificate. firmar prepares the test PKI, writes a short data file and starts the server. It
 * then runs FirmarAsistente3 on the Swing event thread and, if an output file appeared, parses it
 * into doc. The tests then read doc through elemento and check each timestamp token with
 * compruebaSello against the CA store held in acs. The fields doc, firmado and acs are only filled
 * by firmar, so every test calls it before any check.
 */
package es.calteto.firmaJava.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import es.calteto.firmaJava.libreria.xades.UtilidadesXML;
import es.calteto.firmaJava.stubs.PkiPruebas;
import es.calteto.firmaJava.stubs.ServidorPruebas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firmas XAdES-T y XAdES-XL por FirmarAsistente3 contra el servidor OCSP/TSA de pruebas.
 */
public class FirmaXadesExtendidaTest {
	/**
	 * Namespace used to find EncapsulatedTimeStamp inside a timestamp element; the other lookups
	 * match any namespace.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	/**
	 * Stays null when signing writes no file, which revocado_NoFirma relies on.
	 */
	private Document doc;
	private boolean firmado;
	/**
	 * PKCS#12 store of the test CAs, loaded by firmar; ac and compruebaSello read it, so they only
	 * work after firmar has run.
	 */
	private KeyStore acs;

	/** Firma a.txt con el certificado en el formato dado y lee el XML escrito, si lo hay. */
	private CerradorDialogos firmar(EnumFormatoFirma formato, boolean ocsp, String alias) throws Exception {
		File dir = ValidarCertificado1Test.pki();
		acs = KeyStore.getInstance("PKCS12");
		acs.load(new FileInputStream(new File(dir, "pki/ac.p12")), PkiPruebas.CLAVE.toCharArray());
		// The signer certificate is taken from this store by the alias the test passes in.
		KeyStore almacen = KeyStore.getInstance("Windows-MY");
		almacen.load(null, null);
		File salida = Files.createTempDirectory("xades").toFile(), datos = new File(salida, "a.txt");
		Files.writeString(datos.toPath(), "hola");
		// Port 0 is passed and the real port is read back with getPuerto to build both the OCSP
		// and the TSA URL.
		ServidorPruebas servidor = ServidorPruebas.arrancar(dir, 0);
		// Created before signing so the dialogs shown during it are recorded; the closer is
		// returned so tests can ask mostro afterwards.
		CerradorDialogos cerrador = new CerradorDialogos();
		try {
			String url = "http://127.0.0.1:" + servidor.getPuerto();
			X509Certificate firmante = (X509Certificate) almacen.getCertificate(alias);
			// invokeAndWait blocks until signing ends on the event thread, so firmado is set
			// before it is checked; checked exceptions are wrapped because the lambda cannot throw
			// them.
			SwingUtilities.invokeAndWait(() -> {
				ClienteDeFirma cliente = new ClienteDeFirma();
				cliente.listaFicheros = new ArrayList(List.of(datos.getPath()));
				cliente.cert = firmante;
				cliente.isOCSP = ocsp;
				cliente.ocspServer = url + "/ocsp";
				cliente.configuracion.setFormatoXades(formato);
				// The URLs go both into the client fields and into the configuration values the
				// wizard reads.
				cliente.configuracion.setValor("OCSPserverURL", url + "/ocsp");
				cliente.configuracion.setValor("timeStampServerURL", url + "/tsa");
				try {
					// The output folder and the file name are passed separately, with the folder
					// ending in a separator.
					firmado = new FirmarAsistente3(cliente).firmar(null, salida.getPath() + File.separator, "a.xml");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} finally {
			// Runs even when signing throws, so the server never outlives the call.
			servidor.parar();
			cerrador.close();
		}
		// No output file means the wizard refused to sign; doc is left null and nothing is parsed.
		if (!new File(salida, "a.xml").exists()) {
			return cerrador;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed for the getElementsByTagNameNS lookups used by elemento and compruebaSello.
		dbf.setNamespaceAware(true);
		doc = dbf.newDocumentBuilder().parse(new File(salida, "a.xml"));
		return cerrador;
	}

	private Element elemento(String nombre) {
		// "*" matches any namespace and item(0) gives null when there is no match, which is how
		// the tests assert that an element is absent.
		return (Element) doc.getElementsByTagNameNS("*", nombre).item(0);
	}

	private X509Certificate ac(String alias) throws Exception {
		// Lower-cased because aliases in the PKCS#12 store come back in lower case.
		return (X509Certificate) acs.getCertificate(alias.toLowerCase());
	}

	/** El sello verifica con el certificado de la TSA de pruebas y su huella es el SHA-256 de los elementos canónicos. */
	private void compruebaSello(String sello, String... sellados) throws Exception {
		// The token is the Base64 text of the first EncapsulatedTimeStamp inside the named
		// element.
		TimeStampToken tst = new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode(
				elemento(sello).getElementsByTagNameNS(XADES, "EncapsulatedTimeStamp").item(0).getTextContent())));
		// validate throws when the token signature does not verify with the test TSA certificate,
		// which fails the test.
		tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(ac(PkiPruebas.TSA)));
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		// Canonical forms are concatenated in the order given, so for SigAndRefsTimeStamp a
		// different argument order would give a different digest and fail the comparison.
		for (String nombre : sellados) {
			datos.write(UtilidadesXML.canonicalizar(elemento(nombre)));
		}
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(datos.toByteArray()),
				tst.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void xadesT() throws Exception {
		// No OCSP check before signing here, only the timestamp.
		firmar(EnumFormatoFirma.XAdES_T, false, "usuario valido");
		assertTrue(firmado);
		compruebaSello("SignatureTimeStamp", "SignatureValue");
		// A T signature carries no certificate references.
		assertEquals(null, elemento("CompleteCertificateRefs"));
	}

	@Test
	public void xadesXL_ConValidacionOCSPPrevia() throws Exception {
		// With OCSP on, the certificate is validated first and message text12 must be shown.
		assertTrue(firmar(EnumFormatoFirma.XAdES_XL, true, "usuario valido").mostro("cliente.firasist3.text12"));
		assertTrue(firmado);
		compruebaSello("SignatureTimeStamp", "SignatureValue");
		compruebaSello("SigAndRefsTimeStamp", "SignatureValue", "SignatureTimeStamp", "CompleteCertificateRefs",
				"CompleteRevocationRefs");
		X509Certificate ac = ac(PkiPruebas.AC);
		// The first encapsulated certificate must be the test CA certificate.
		assertArrayEquals(ac.getEncoded(), Base64.getDecoder().decode(elemento("EncapsulatedX509Certificate").getTextContent()));
		byte[] der = Base64.getDecoder().decode(elemento("EncapsulatedOCSPValue").getTextContent());
		BasicOCSPResp ocsp = (BasicOCSPResp) new OCSPResp(der).getResponseObject();
		// The encapsulated OCSP response must be signed with the CA key.
		assertTrue(ocsp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ac)));
		assertEquals(CertificateStatus.GOOD, ocsp.getResponses()[0].getCertStatus());
		Element ref = elemento("OCSPRef");
		// The OCSPRef digest is the Base64 SHA-256 of the exact DER response bytes.
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(der)),
				ref.getElementsByTagNameNS("*", "DigestValue").item(0).getTextContent());
		// The first CertRefs digest is the SHA-256 of the CA certificate.
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(ac.getEncoded())),
				elemento("CertRefs").getElementsByTagNameNS("*", "DigestValue").item(0).getTextContent());
	}

	@Test
	public void revocado_NoFirma() throws Exception {
		// A revoked signer makes the prior validation show text9, and then no file is written, so
		// doc stays null.
		assertTrue(firmar(EnumFormatoFirma.XAdES_XL, true, "usuario revocado").mostro("cliente.firasist3.text9"));
		assertFalse(firmado);
		assertEquals(null, doc);
	}
}

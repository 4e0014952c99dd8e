/*
 * Checks the signature validation screen ValidarFirma1 on XAdES-BES, XAdES-XL and PKCS#7 files,
 * intact and altered, and on an unsigned file. preparar runs once and shares a temp folder, the
 * PKI, one ClienteDeFirma and the signer certificate. xades signs a small XML with FirmaXadesBes,
 * and alterar copies a file with one text swapped. validar runs the panel and returns its text,
 * and estado builds the expected status line. Expected texts are taken from I18n, so they follow
 * the current locale.
 */
package es.calteto.firmaJava.cliente;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import es.calteto.firmaJava.libreria.xades.FirmaXadesBes;
import es.calteto.firmaJava.stubs.ServidorPruebas;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Validación de ficheros firmados (XAdES y PKCS#7), íntegros y alterados, y de un fichero sin firma.
 */
public class ValidarFirma1Test {

	/** Alias del firmante en el almacén Windows-MY de pruebas (PKCS#12: en minúsculas). */
	private static final String ALIAS = "usuario valido";
	/**
	 * Shared by all tests; temporal.xml in dir is rewritten by every xades call.
	 */
	private static File dir, pki;
	private static ClienteDeFirma cliente;
	private static X509Certificate cert;

	@BeforeClass
	public static void preparar() throws Exception {
		dir = Files.createTempDirectory("validar").toFile();
		pki = ValidarCertificado1Test.pki();
		SwingUtilities.invokeAndWait(() -> cliente = new ClienteDeFirma());
		KeyStore almacen = KeyStore.getInstance("Windows-MY");
		almacen.load(null, null);
		cert = (X509Certificate) almacen.getCertificate(ALIAS);
	}

	/** Firma a.txt en XAdES con FirmaXadesBes, como FirmarAsistente3. */
	private static File xades(EnumFormatoFirma formato, Configuracion conf) throws Exception {
		File xml = new File(dir, "temporal.xml");
		// One parts element with Id fichero1 and Base64 content, which is what alterar later
		// changes.
		Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><documento id=\"documento\" >"
				+ "<parts Encoding=\"urn:ietf-org:base64\" FileName=\"a.txt\" Id=\"fichero1\">aG9sYQ==</parts></documento>");
		// The ids to sign: the certificate and the file element.
		conf.setValor("xmlNodeToSign", "Certificate1,fichero1");
		conf.setFormatoXades(formato);
		FirmaXadesBes firma = new FirmaXadesBes(EnumAlmacenCertificados.ALMACEN_EXPLORER, cert, null, conf);
		firma.initSign();
		// The output file name is built from the format, so BES and XL results do not overwrite
		// each other.
		firma.sign(xml, dir.getPath() + File.separator, formato + ".xml");
		return new File(dir, formato + ".xml");
	}

	/** Copia del fichero con un texto cambiado. */
	private static File alterar(File f, String de, String a) throws Exception {
		File copia = new File(dir, "alterado-" + f.getName());
		// ISO-8859-1 maps each byte to one char and back, so even the binary PKCS#7 file survives
		// the read, replace and write unchanged apart from the swap.
		String texto = Files.readString(f.toPath(), ISO_8859_1);
		// Makes sure the replacement really happens, otherwise the altered file would equal the
		// original.
		assertTrue(texto.contains(de));
		Files.writeString(copia.toPath(), texto.replace(de, a), ISO_8859_1);
		return copia;
	}

	/** Valida en el panel y devuelve el texto mostrado, o null si validarFichero da false. */
	private static String validar(File f) throws Exception {
		AtomicReference<String> texto = new AtomicReference<String>();
		SwingUtilities.invokeAndWait(() -> {
			ValidarFirma1 panel = new ValidarFirma1(cliente, true);
			// Only a successful validarFichero yields text; otherwise null is returned.
			if (panel.validarFichero(f)) {
				texto.set(ValidarCertificado1Test.buscar(panel, JTextArea.class).get(0).getText());
			}
		});
		return texto.get();
	}

	/** Primera línea de la firma 1 con su estado (VÁLIDA o NO VÁLIDA - motivo). */
	private static String estado(String clave) {
		// The status line is text4, then " 1: ", then the status text for the given key.
		return I18n.getResource("cliente.valfirma1.text4") + " 1: " + I18n.getResource(clave);
	}

	@Test
	public void validaXadesBesDesdeLaFirmaYVuelveAlMenu() throws Exception {
		File firmado = xades(EnumFormatoFirma.XAdES_BES, new Configuracion());
		// comienzaValidaFirma queues the screen; the empty invokeAndWait after it waits for that
		// task.
		SwingUtilities.invokeAndWait(() -> cliente.comienzaValidaFirma(firmado));
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(cliente.pasoActual instanceof ValidarFirma1);
		String texto = ValidarCertificado1Test.buscar((ValidarFirma1) cliente.pasoActual, JTextArea.class).get(0).getText();
		assertTrue(texto, texto.contains(estado("cliente.valfirma1.text5")) && texto.contains("CN=Usuario Valido")
				&& texto.contains("XAdES-BES") && texto.contains("a.txt"));
		// Moving on from the result screen returns to the menu, leaving pasoActual null.
		SwingUtilities.invokeAndWait(() -> cliente.pasoActual.siguientePaso());
		assertNull(cliente.pasoActual);

		texto = validar(alterar(firmado, "aG9sYQ==", "aG9sYR=="));
		// The changed file content makes the signature not valid, with reason text17 followed by
		// the file name.
		assertTrue(texto, texto.contains(estado("cliente.valfirma1.text6") + " - " + I18n.getResource("cliente.valfirma1.text17") + " a.txt"));
	}

	@Test
	public void validaXadesXlConSusSellos() throws Exception {
		ServidorPruebas servidor = ServidorPruebas.arrancar(pki, 0);
		try {
			Configuracion conf = new Configuracion();
			conf.cargarConfiguracion();
			conf.setValor("timeStampServerURL", "http://127.0.0.1:" + servidor.getPuerto() + "/tsa");
			conf.setValor("OCSPserverURL", "http://127.0.0.1:" + servidor.getPuerto() + "/ocsp");
			File firmado = xades(EnumFormatoFirma.XAdES_XL, conf);
			String texto = validar(firmado);
			assertTrue(texto, texto.contains(estado("cliente.valfirma1.text5")) && texto.contains("XAdES-XL")
					&& texto.split(I18n.getResource("cliente.valfirma1.text11")).length == 3);
			// CompleteCertificateRefs no está firmado pero sí sellado por SigAndRefsTimeStamp.
			texto = validar(alterar(firmado, "<xades:CertRefs>", "<xades:CertRefs> "));
			// The alteration must be reported as not valid with reason text18.
			assertTrue(texto, texto.contains(estado("cliente.valfirma1.text6") + " - " + I18n.getResource("cliente.valfirma1.text18")));
		} finally {
			servidor.parar();
		}
	}

	@Test
	public void validaPkcs7() throws Exception {
		KeyStore almacen = KeyStore.getInstance("Windows-MY");
		almacen.load(null, null);
		CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
		generador.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				(PrivateKey) almacen.getKey(ALIAS, null), cert));
		generador.addCertificates(new JcaCertStore(List.of(cert)));
		File firmado = new File(dir, "firmado.p7s");
		// true embeds the content, so "original" is in the file bytes and alterar can change it.
		Files.write(firmado.toPath(), generador.generate(new CMSProcessableByteArray("documento original".getBytes()), true).getEncoded());
		String texto = validar(firmado);
		assertTrue(texto, texto.contains(estado("cliente.valfirma1.text5")) && texto.contains("CN=Usuario Valido") && texto.contains("PKCS#7"));
		texto = validar(alterar(firmado, "original", "alterado"));
		assertTrue(texto, texto.contains(estado("cliente.valfirma1.text6")));
	}

	@Test
	public void ficheroSinFirmaDaError() throws Exception {
		File texto = new File(dir, "texto.txt");
		Files.writeString(texto.toPath(), "sin firma");
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			// An unsigned file makes validarFichero return false and show the text15 dialog.
			assertNull(validar(texto));
			assertTrue(cerrador.mostro("cliente.valfirma1.text15"));
		}
	}
}

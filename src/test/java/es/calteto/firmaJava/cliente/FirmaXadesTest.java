/*
 * Checks that a XAdES-BES signature of two files made by FirmarAsistente3 verifies with the
 * signer's public key, with both the Windows store and a Mozilla profile, and that changing signed
 * content breaks it. firmar writes the files, picks the signer from the chosen store and signs on
 * the Swing thread. It then parses the result and checks both files' content inside it. verifica
 * unmarshals the signature, checks the list of reference URIs and runs core validation. firmante
 * is set by firmar and read by verifica, so firmar must run first.
 */
package es.calteto.firmaJava.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;
import es.calteto.firmaJava.libreria.xades.UtilidadesXML;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XAdES-BES de dos ficheros a través de FirmarAsistente3 con cada almacén, y su verificación.
 */
public class FirmaXadesTest {
	/** Certificado con el que se firma. */
	private X509Certificate firmante;

	/** Nombre del primer fichero, con letras no ASCII y caracteres especiales de XML. */
	private static final String NOMBRE = "año & <\"a\">.txt";

	/** Firma NOMBRE y b.txt (mayor que un bloque de Base64) con "Usuario Valido" y lee lo firmado. */
	private Document firmar(EnumAlmacenCertificados almacen) throws Exception {
		// Mozilla profile folder inside the test PKI; it is used for listing certificates and set
		// as rutaProfileMozilla even when the Windows store is used.
		final String perfil = new File(ValidarCertificado1Test.pki(), "pki/mozilla").getPath();
		final File dir = Files.createTempDirectory("xades").toFile();
		final ArrayList ficheros = new ArrayList();
		for (String nombre : new String[] {NOMBRE, "b.txt"}) {
			// The first file holds a short text and b.txt holds 100001 'x' characters.
			Files.writeString(new File(dir, nombre).toPath(), nombre.equals(NOMBRE) ? "hola" : "x".repeat(100001));
			ficheros.add(new File(dir, nombre).getPath());
		}
		// The last certificate whose subject contains "Usuario Valido" is kept; if none matches,
		// firmante stays null.
		for (Object c : UtilidadFirmaElectronica.getSignatureInstance(almacen).getAllCertificates(perfil)) {
			if (((X509Certificate) c).getSubjectX500Principal().getName().contains("Usuario Valido")) {
				firmante = (X509Certificate) c;
			}
		}
		final AtomicBoolean ok = new AtomicBoolean();
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					final ClienteDeFirma cliente = new ClienteDeFirma();
					// The store enum is turned into the configuration string the wizard reads.
					cliente.configuracion.setValor("almacenCerts", almacen == EnumAlmacenCertificados.ALMACEN_MOZILLA ? "MOZILLA" : "IEXPLORER");
					cliente.configuracion.setValor("rutaProfileMozilla", perfil);
					cliente.cert = firmante;
					cliente.listaFicheros = ficheros;
					ok.set(new FirmarAsistente3(cliente).firmar(null, dir.getPath() + File.separator, "firmado.xml"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// The recorded dialog messages become the failure message, showing why signing failed.
			assertTrue(cerrador.mensajes.toString(), ok.get());
		}
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		final Document doc = dbf.newDocumentBuilder().parse(new File(dir, "firmado.xml"));
		// The FileName attribute must come back as the exact name, with the accents, ampersand,
		// angle brackets and quotes intact.
		assertEquals(NOMBRE, ((Element) doc.getElementsByTagName("parts").item(0)).getAttribute("FileName"));
		// The second parts element must decode to the full 100001 characters.
		assertEquals("x".repeat(100001), new String(Base64.getDecoder().decode(
				doc.getElementsByTagName("parts").item(1).getTextContent())));
		return doc;
	}

	/** Validación del núcleo (valor de la firma y todas las referencias) con la clave del firmante. */
	private boolean verifica(Document doc) throws Exception {
		final DOMValidateContext contexto = new DOMValidateContext(firmante.getPublicKey(),
				doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		// Registers the Id attributes so same-document URIs such as "#fichero1" resolve during
		// validation.
		UtilidadesXML.registrarIds(doc, contexto);
		final XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
		final List<String> uris = new ArrayList<String>();
		for (Object r : firma.getSignedInfo().getReferences()) {
			uris.add(((Reference) r).getURI());
		}
		// The order is fixed: certificate, both files in list order, then the signed properties.
		assertEquals(List.of("#Certificate1", "#fichero1", "#fichero2", "#Signature1-SignedProperties"), uris);
		// validate checks the signature value and every reference digest and returns false on a
		// mismatch.
		return firma.validate(contexto);
	}

	@Test
	public void firmaConElAlmacenDeWindowsYDetectaCambios() throws Exception {
		final Document doc = firmar(EnumAlmacenCertificados.ALMACEN_EXPLORER);
		assertTrue(verifica(doc));
		// Replaces the first file's content, so the digest of "#fichero1" no longer matches and
		// verifica must return false.
		doc.getElementsByTagName("parts").item(0).setTextContent(Base64.getEncoder().encodeToString("adios".getBytes()));
		assertFalse(verifica(doc));
	}

	@Test
	public void firmaConElPerfilDeMozilla() throws Exception {
		assertTrue(verifica(firmar(EnumAlmacenCertificados.ALMACEN_MOZILLA)));
	}
}

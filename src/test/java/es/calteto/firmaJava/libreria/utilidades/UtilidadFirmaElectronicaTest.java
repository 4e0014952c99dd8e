/*
 * Checks the certificate list filters filtraDNIe and filtraCertificados on the Windows test store
 * plus the test CAs, and the error raised for a Mozilla profile that cannot be opened. titulares
 * maps certificates to their CNs in order, so filter results can be compared as lists.
 */
package es.calteto.firmaJava.libreria.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.libreria.xades.errores.FirmaXMLError;
import es.calteto.firmaJava.stubs.PkiPruebas;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Filtros de la lista de certificados y error del almacén de Mozilla.
 */
public class UtilidadFirmaElectronicaTest {
	/** CN de los titulares, en orden. */
	private static List<String> titulares(Vector certificados) {
		final List<String> cn = new ArrayList<String>();
		for (Object c : certificados) {
			cn.add(UtilidadFirmaElectronica.obtenerCN(((X509Certificate) c).getSubjectX500Principal()));
		}
		return cn;
	}

	@Test
	public void filtrosDNIeYEmisor() throws Exception {
		// The PKI folder holds the file named by the property; its parent is the folder that
		// preparar sets up.
		final File pki = new File(System.getProperty("almacenWindows.fichero")).getParentFile();
		PkiPruebas.preparar(pki.getParentFile());
		final Vector todos = UtilidadFirmaElectronica.getSignatureInstance(EnumAlmacenCertificados.ALMACEN_EXPLORER)
				.getAllCertificates("My");
		// Las AC no tienen no repudio y no son del DNIe: se quedan.
		final KeyStore acs = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(new File(pki, "ac.p12"))) {
			acs.load(is, PkiPruebas.CLAVE.toCharArray());
		}
		// CA certificates are appended after the store contents, so they sit at the end of both
		// lists.
		for (String alias : Collections.list(acs.aliases())) {
			todos.add(acs.getCertificate(alias));
		}
		final List<String> sinAutenticacion = titulares(todos);
		// remove drops only the first "DNIe Autenticacion", which is what filtraDNIe is expected
		// to leave out.
		sinAutenticacion.remove("DNIe Autenticacion");
		// Order must be kept: the filtered list equals the full list minus that one entry.
		assertEquals(sinAutenticacion, titulares(UtilidadFirmaElectronica.filtraDNIe(todos)));
		// Filtering by issuer "CN=AC DNIE" keeps only the two DNIe certificates, in store order.
		assertEquals(List.of("DNIe Firma", "DNIe Autenticacion"),
				titulares(UtilidadFirmaElectronica.filtraCertificados(todos, "CN=AC DNIE")));
	}

	@Test
	public void perfilDeMozillaQueNoSeAbre() throws Exception {
		try {
			UtilidadFirmaElectronica.getSignatureInstance(EnumAlmacenCertificados.ALMACEN_MOZILLA).getAllCertificates("/no/existe");
			// Reached only if no FirmaXMLError is thrown.
			fail();
		} catch (FirmaXMLError e) {
			// The message must quote the profile path.
			assertTrue(e.getMessage(), e.getMessage().contains("perfil de Mozilla \"/no/existe\""));
		}
	}
}

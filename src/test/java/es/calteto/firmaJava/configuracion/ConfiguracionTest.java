/*
 * Checks the Configuracion rules: built-in defaults, a user file that overrides only the keys it
 * holds, saving and reloading, S/N flags, and how the store and format values are mapped. The
 * @Before method points user.home to a new empty folder, so each test starts with no user file.
 */
package es.calteto.firmaJava.configuracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * Reglas de la configuración: valores por defecto, copia del usuario, guardado,
 * opciones S/N, almacén y formato.
 */
public class ConfiguracionTest {

	@Before
	public void carpetaPersonal() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	@Test
	public void valoresPorDefectoYCopiaDelUsuario() throws Exception {
		Configuracion c = new Configuracion();
		c.cargarConfiguracion();
		assertEquals("es", c.getValor("locale"));
		// validateOCSP is not "S" by default.
		assertFalse(c.comparar("validateOCSP"));
		assertNull(c.getValor("noExiste"));
		assertEquals(EnumFormatoFirma.XAdES_BES, c.getFormatoXades());
		assertEquals(EnumAlmacenCertificados.ALMACEN_EXPLORER, c.getAlmacenCertificados());
		// The user file is written directly and then reloaded; keys missing from it, such as
		// locale, keep their defaults.
		try (FileWriter w = new FileWriter(Configuracion.getFicheroUsuario())) {
			w.write("validateOCSP=S\nalmacenCerts=MOZILLA\nformatoXades=XAdES_XL\n");
		}
		c.cargarConfiguracion();
		assertTrue(c.comparar("validateOCSP"));
		assertEquals("es", c.getValor("locale"));
		assertEquals(EnumAlmacenCertificados.ALMACEN_MOZILLA, c.getAlmacenCertificados());
		assertEquals(EnumFormatoFirma.XAdES_XL, c.getFormatoXades());
	}

	@Test
	public void guardarYVolverACargar() throws Exception {
		Configuracion c = new Configuracion();
		c.cargarConfiguracion();
		c.setValor("isProxy", "S");
		c.setValor("almacenCerts", "IEXPLORER");
		c.setFormatoXades(EnumFormatoFirma.XAdES_T);
		c.guardarConfiguracion();
		Configuracion otra = new Configuracion();
		otra.cargarConfiguracion();
		assertTrue(otra.comparar("isProxy"));
		assertEquals(EnumFormatoFirma.XAdES_T, otra.getFormatoXades());
		// The IEXPLORER value maps to ALMACEN_EXPLORER.
		assertEquals(EnumAlmacenCertificados.ALMACEN_EXPLORER, otra.getAlmacenCertificados());
		// comparar is true only for upper-case "S", so "s" reads as off.
		otra.setValor("isProxy", "s");
		assertFalse(otra.comparar("isProxy"));
	}
}

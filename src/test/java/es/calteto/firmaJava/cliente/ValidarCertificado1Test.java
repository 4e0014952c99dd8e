/*
 * Checks the certificate validation screen against the test OCSP server, and holds helpers other
 * tests share. pki prepares the test PKI folder and a fresh home, and buscar walks a component
 * tree. The test opens the screen, selects each test certificate by name and checks which message
 * key is shown. It then stops the server and checks the message for an unreachable server.
 */
package es.calteto.firmaJava.cliente;

import static org.junit.Assert.assertTrue;

import es.calteto.firmaJava.stubs.PkiPruebas;
import es.calteto.firmaJava.stubs.ServidorPruebas;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Validar certificado contra el servidor OCSP de pruebas.
 */
public class ValidarCertificado1Test {

	/** Carpeta de la PKI de pruebas, ya preparada. */
	static File pki() throws Exception {
		// The PKI folder is two levels above the file named by the almacenWindows.fichero
		// property; without that property new File(null) throws.
		final File dir = new File(System.getProperty("almacenWindows.fichero")).getParentFile().getParentFile();
		PkiPruebas.preparar(dir);
		// Every call points user.home at a new empty folder, so whatever the client keeps there
		// starts empty.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		return dir;
	}

	/** Componentes de la clase dada dentro del contenedor. */
	static <T> List<T> buscar(Container c, Class<T> clase) {
		final List<T> lista = new ArrayList<T>();
		// Depth first, each component before its children, so get(0) on the result is the first
		// match in that order.
		for (Component hijo : c.getComponents()) {
			if (clase.isInstance(hijo)) {
				lista.add(clase.cast(hijo));
			}
			if (hijo instanceof Container) {
				lista.addAll(buscar((Container) hijo, clase));
			}
		}
		return lista;
	}

	/** Elige la fila del certificado y pulsa Validar; devuelve si se mostró el texto de la clave. */
	private static boolean valida(ClienteDeFirma cliente, CerradorDialogos cerrador, String cn, String clave) throws Exception {
		final JTable tabla = buscar((Container) cliente.pasoActual, JTable.class).get(0);
		// Cleared so mostro only sees the dialogs of this validation.
		cerrador.mensajes.clear();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < tabla.getRowCount(); i++) {
				if (String.valueOf(tabla.getValueAt(i, 0)).contains(cn)) {
					tabla.setRowSelectionInterval(i, i);
					// siguientePaso runs once for every row whose first column contains cn.
					cliente.pasoActual.siguientePaso();
				}
			}
		});
		return cerrador.mostro(clave);
	}

	@Test
	public void listaElAlmacen_YMuestraFechasYRespuestasOCSP() throws Exception {
		final ServidorPruebas servidor = ServidorPruebas.arrancar(pki(), 0);
		final AtomicReference<ClienteDeFirma> ref = new AtomicReference<ClienteDeFirma>();
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			SwingUtilities.invokeAndWait(() -> {
				ref.set(new ClienteDeFirma());
				ref.get().isOCSP = true;
				ref.get().ocspServer = "http://127.0.0.1:" + servidor.getPuerto() + "/ocsp";
				ref.get().comienzaValidarCertificado();
			});
			// La pantalla se construye en la tarea que comienzaValidarCertificado deja en la cola.
			SwingUtilities.invokeAndWait(() -> { });
			final ClienteDeFirma cliente = ref.get();
			assertTrue(cliente.pasoActual instanceof ValidarCertificado1);
			assertTrue(valida(cliente, cerrador, "Usuario Valido", "cliente.valcert1.text8"));
			assertTrue(valida(cliente, cerrador, "Usuario Revocado", "cliente.valcert1.text9"));
			assertTrue(valida(cliente, cerrador, "Usuario Caducado", "cliente.valcert1.text23"));
			assertTrue(valida(cliente, cerrador, "Usuario Futuro", "cliente.valcert1.text24"));
			servidor.parar();
			// With the server stopped, the valid certificate gives message text4 and the screen
			// stays on validation.
			assertTrue(valida(cliente, cerrador, "Usuario Valido", "cliente.valcert1.text4"));
			assertTrue(cliente.pasoActual instanceof ValidarCertificado1);
		} finally {
			// Also stops the server when an assertion fails before it was stopped above.
			servidor.parar();
		}
	}
}

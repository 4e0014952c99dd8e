/*
 * Drives step 2 of the signing wizard through its Swing components. An expired certificate must
 * stop the wizard, and closing the overwrite confirmation for an existing file must keep the file
 * and end with no path. esperar polls the visible windows for a component, using
 * ValidarCertificado1Test.buscar, and cerrarVentana closes a window the way the close button does.
 * UI actions run on the event thread, and the test thread only waits and asserts.
 */
package es.calteto.firmaJava.cliente;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Paso 2 de la firma XAdES: certificado caducado y fichero de destino que ya existe.
 */
public class FirmarAsistente2Test {

	/** Espera a que una ventana visible tenga un componente de la clase distinto de antes, y lo devuelve. */
	static <T> T esperar(Class<T> clase, Object antes) throws Exception {
		final AtomicReference<T> encontrado = new AtomicReference<T>();
		// Up to 100 rounds of 100 ms, so about ten seconds before giving up.
		for (int i = 0; i < 100 && encontrado.get() == null; i++) {
			Thread.sleep(100);
			// Windows are scanned on the event thread; the last matching component that is not
			// antes wins, which lets a caller wait for a new chooser instead of the one already
			// seen.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing()) {
						for (T c : ValidarCertificado1Test.buscar(w, clase)) {
							if (c != antes) {
								encontrado.set(c);
							}
						}
					}
				}
			});
		}
		if (encontrado.get() == null) {
			throw new AssertionError(clase.getSimpleName() + " no se mostró");
		}
		return encontrado.get();
	}

	/** Cierra la ventana como lo hace el usuario. */
	static void cerrarVentana(Window w) throws Exception {
		// A WINDOW_CLOSING event, not dispose, so the window's own close handling runs.
		SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	/** Paso 2 con los certificados del almacén de Windows sustituto. */
	private static FirmarAsistente2 paso2() throws Exception {
		// Called for its side effects only: prepared PKI and a fresh user.home.
		ValidarCertificado1Test.pki();
		final AtomicReference<FirmarAsistente2> paso = new AtomicReference<FirmarAsistente2>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				final ClienteDeFirma cliente = new ClienteDeFirma();
				cliente.listaFicheros = new ArrayList(List.of("a.txt"));
				paso.set(new FirmarAsistente2(cliente));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return paso.get();
	}

	@Test
	public void certificadoCaducadoNoPasaDelPaso2() throws Exception {
		final FirmarAsistente2 paso = paso2();
		final JTable tabla = ValidarCertificado1Test.buscar(paso, JTable.class).get(0);
		final AtomicBoolean sigue = new AtomicBoolean(true);
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < tabla.getRowCount(); i++) {
					if (String.valueOf(tabla.getValueAt(i, 0)).contains("Usuario Caducado")) {
						tabla.setRowSelectionInterval(i, i);
						// A click is dispatched after selecting the row so the table's click
						// handling also runs, as with a real user.
						tabla.dispatchEvent(new MouseEvent(tabla, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
					}
				}
				// validarCampos tells whether the wizard may move past step 2.
				sigue.set(paso.validarCampos());
			});
			assertTrue(cerrador.mostro("cliente.valcert1.text23"));
		}
		assertFalse(sigue.get());
	}

	@Test
	public void cerrarLaConfirmacionDeSustituirNoBorraElFichero() throws Exception {
		final FirmarAsistente2 paso = paso2();
		final File existente = File.createTempFile("firmado", ".xml");
		// Starts as an empty array, not null, so the loop below can tell when obtenerPathFinal has
		// returned null.
		final AtomicReference<String[]> ruta = new AtomicReference<String[]>(new String[0]);
		// invokeLater because obtenerPathFinal opens a modal chooser; invokeAndWait would block
		// this thread until the chooser closed, and only this thread closes it.
		SwingUtilities.invokeLater(() -> ruta.set(paso.obtenerPathFinal()));
		final JFileChooser selector = esperar(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			selector.setSelectedFile(existente);
			selector.approveSelection();
		});
		// Closes the confirmation dialog without choosing any answer.
		cerrarVentana(SwingUtilities.getWindowAncestor(esperar(JOptionPane.class, null)));
		// Sin respuesta no se sustituye: el selector se abre de nuevo y, cancelado, no hay ruta.
		final JFileChooser otro = esperar(JFileChooser.class, selector);
		assertTrue(existente.exists());
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			SwingUtilities.invokeAndWait(otro::cancelSelection);
			// Waits up to about ten seconds for obtenerPathFinal to return null after the cancel.
			for (int i = 0; i < 100 && ruta.get() != null; i++) {
				Thread.sleep(100);
			}
		}
		assertNull(ruta.get());
	}
}

/*
 * Drives the signing client's Swing window in tests. It builds ClienteDeFirma on the event thread
 * and reads its private fields by reflection. It then checks the menus, the validation, saving and
 * reloading of the configuration panel, and the help menu items. Each test points user.home at a
 * new temporary folder, so the user configuration file starts out absent and no two tests share
 * it. CerradorDialogos answers the message boxes so the event thread is not left waiting.
 */
package es.calteto.firmaJava.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import es.calteto.firmaJava.configuracion.Configuracion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Arranque del cliente y pantalla de configuración.
 */
public class ClienteDeFirmaTest {

	/**
	 * The window is built on the event thread, as Swing requires, and handed back through an
	 * AtomicReference.
	 */
	private static ClienteDeFirma nuevoCliente() throws Exception {
		final AtomicReference<ClienteDeFirma> cliente = new AtomicReference<ClienteDeFirma>();
		SwingUtilities.invokeAndWait(() -> cliente.set(new ClienteDeFirma()));
		return cliente.get();
	}

	@SuppressWarnings("unchecked")
	private static <T> T campo(ClienteDeFirma cliente, String nombre) throws Exception {
		Field f = ClienteDeFirma.class.getDeclaredField(nombre);
		f.setAccessible(true);
		return (T) f.get(cliente);
	}

	private static int botones(Container c) {
		int n = 0;
		for (Component hijo : c.getComponents()) {
			// Counts JButtons at any depth; since every Swing component is a Container, the whole
			// subtree is searched.
			n += (hijo instanceof JButton ? 1 : 0) + (hijo instanceof Container ? botones((Container) hijo) : 0);
		}
		return n;
	}

	@Test
	public void arrancaConMenuYBotones() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		ClienteDeFirma cliente = nuevoCliente();
		assertEquals(2, cliente.getJMenuBar().getMenuCount());
		assertEquals(I18n.getResource("cliente.clidefirma.text29"), cliente.getJMenuBar().getMenu(0).getText());
		assertEquals(I18n.getResource("cliente.clidefirma.text35"), cliente.getJMenuBar().getMenu(1).getText());
		assertEquals(4, botones((Container) campo(cliente, "jBotonesPanel")));
		// setLocale recibe el país y después el idioma.
		I18n.setLocale("US", "en");
		// The locale is read and Spanish restored before asserting, so a failed assertion does not
		// leave other tests running in English.
		final Locale elegido = I18n.getLocale();
		I18n.setLocale("ES", "es");
		assertEquals(Locale.US, elegido);
	}

	@Test
	public void configuracionSeComprueba_SeGuardaYSeRecupera() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		final ClienteDeFirma cliente = nuevoCliente();
		final JCheckBox ocsp = campo(cliente, "jOCSPCheckBox");
		final JCheckBox proxy = campo(cliente, "jProxyCheckBox");
		final JTextField servidorOcsp = campo(cliente, "jServidorOCSPTextField");
		final JTextField servidorProxy = campo(cliente, "jServidorProxyTextField");
		final JButton aceptar = campo(cliente, "jButtonAceptarConfig");
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			SwingUtilities.invokeAndWait(() -> {
				cliente.comienzaConfiguracion();
				ocsp.setSelected(true);
				// With OCSP enabled, a blank server must be refused: the warning appears and no
				// user file is written.
				servidorOcsp.setText(" ");
				aceptar.doClick();
			});
			// The assertion relies on the warning having been shown and answered before
			// invokeAndWait returned.
			assertTrue(cerrador.mostro("cliente.clidefirma.text38"));
			assertFalse(Configuracion.getFicheroUsuario().exists());
			SwingUtilities.invokeAndWait(() -> {
				// Second attempt on the same open panel, now with a server URL and a proxy host;
				// this time the values must be saved.
				servidorOcsp.setText("http://127.0.0.1:1/ocsp");
				proxy.setSelected(true);
				servidorProxy.setText("proxy.local");
				aceptar.doClick();
			});
		}
		assertTrue(Configuracion.getFicheroUsuario().exists());
		// A second client reads the saved file, showing that the values survive a restart and are
		// not only held in memory.
		ClienteDeFirma otro = nuevoCliente();
		SwingUtilities.invokeAndWait(otro::comienzaConfiguracion);
		assertTrue(((JCheckBox) campo(otro, "jOCSPCheckBox")).isSelected());
		assertEquals("http://127.0.0.1:1/ocsp", ((JTextField) campo(otro, "jServidorOCSPTextField")).getText());
		assertEquals("proxy.local", ((JTextField) campo(otro, "jServidorProxyTextField")).getText());
		assertTrue(otro.isOCSP);
	}

	@Test
	public void configuracionConSelloDeTiempoSeAceptaSinCambios() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// The user file is written before the client starts, so the panel opens with XAdES-T and a
		// time-stamp server already set.
		try (FileWriter w = new FileWriter(Configuracion.getFicheroUsuario())) {
			w.write("formatoXades=XAdES_T\naddTSA=S\ntimeStampServerURL=http://127.0.0.1:1/tsa\n");
		}
		final ClienteDeFirma cliente = nuevoCliente();
		final JButton aceptar = campo(cliente, "jButtonAceptarConfig");
		final AtomicReference<Boolean> valida = new AtomicReference<Boolean>();
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			SwingUtilities.invokeAndWait(() -> {
				cliente.comienzaConfiguracion();
				aceptar.doClick();
				valida.set(cliente.configuracionFirmaValida());
			});
			// No message may appear at all; the list is the assertion text, so a failure shows
			// which dialogs opened.
			assertTrue(cerrador.mensajes.toString(), cerrador.mensajes.isEmpty());
		}
		assertTrue(valida.get());
		Configuracion guardada = new Configuracion();
		guardada.cargarConfiguracion();
		// The accepted configuration must still hold the time-stamp settings written at the start.
		assertTrue(guardada.comparar("addTSA"));
		assertEquals("http://127.0.0.1:1/tsa", guardada.getValor("timeStampServerURL"));
	}

	private static void pulsar(JMenuItem item) {
		// Dispatches a synthetic press with click count 1 at (1,1) straight to the item;
		// dispatchEvent handles it at once, without going through the event queue.
		item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
	}

	@Test
	public void ayudaSinFicheroAvisaYAcercaDeAbreSuDialogo() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// The help file is looked for in the working directory, and this test needs it absent so
		// that the missing-file warning is shown.
		assertFalse(new File("ayuda.pdf").exists());
		final ClienteDeFirma cliente = nuevoCliente();
		final JMenuItem mostrar = cliente.getJMenuBar().getMenu(1).getItem(0);
		final JMenuItem acercaDe = cliente.getJMenuBar().getMenu(1).getItem(1);
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			SwingUtilities.invokeAndWait(() -> pulsar(mostrar));
			assertTrue(cerrador.mostro("cliente.ayuda.text2"));
		}
		// invokeLater keeps the test thread free while the About dialog is open; the dialog is
		// found below and disposed.
		SwingUtilities.invokeLater(() -> pulsar(acercaDe));
		Window dialogo = null;
		// Checks up to 100 times at 100 ms intervals, about 10 seconds, for a showing dialog
		// titled with the About text.
		for (int i = 0; i < 100 && dialogo == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()
						&& I18n.getResource("cliente.clidefirma.text51").equals(((JDialog) w).getTitle())) {
					dialogo = w;
				}
			}
		}
		assertNotNull(dialogo);
		SwingUtilities.invokeAndWait(dialogo::dispose);
	}
}

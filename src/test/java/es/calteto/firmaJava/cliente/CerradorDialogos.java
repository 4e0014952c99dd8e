/*
 * Test helper that scans every 100 ms for visible Swing dialogs holding a JOptionPane, records
 * each message and answers OK, so that tests triggering message boxes do not block. Use it in
 * try-with-resources: scanning starts in the constructor and stops in close.
 */
package es.calteto.firmaJava.cliente;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Ayuda de las pruebas: cierra con OK los diálogos JOptionPane que se abren y guarda el
 * mensaje de cada uno.
 */
public class CerradorDialogos implements AutoCloseable {
	/** Mensajes de los diálogos cerrados, en orden. */
	public final List<String> mensajes = new CopyOnWriteArrayList<String>();
	/**
	 * Daemon timer, so it never keeps the JVM running after the tests end.
	 */
	private final Timer temporizador = new Timer(true);

	public CerradorDialogos() {
		temporizador.schedule(new TimerTask() {
			public void run() {
				// Swing components are only touched on the event thread; the timer thread just
				// queues the scan.
				SwingUtilities.invokeLater(CerradorDialogos.this::cerrar);
			}
		}, 100, 100);
	}

	private void cerrar() {
		for (Window ventana : Window.getWindows()) {
			if (ventana instanceof JDialog && ventana.isShowing()) {
				JOptionPane panel = buscar(((JDialog) ventana).getContentPane());
				if (panel != null) {
					mensajes.add(String.valueOf(panel.getMessage()));
					// Setting the value closes the dialog that the option pane was shown in.
					panel.setValue(JOptionPane.OK_OPTION);
				}
			}
		}
	}

	/**
	 * Depth-first search of the component tree, returning the first JOptionPane found, or null.
	 */
	private static JOptionPane buscar(Container contenedor) {
		for (Component c : contenedor.getComponents()) {
			if (c instanceof JOptionPane) {
				return (JOptionPane) c;
			}
			if (c instanceof Container) {
				JOptionPane p = buscar((Container) c);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** Indica si algún mensaje contiene el texto de la clave del bundle i18n. */
	public boolean mostro(String clave) {
		for (String m : mensajes) {
			// Matching is by substring, so a message that embeds the bundle text among other
			// details still counts.
			if (m.contains(I18n.getResource(clave))) {
				return true;
			}
		}
		return false;
	}

	public void close() {
		temporizador.cancel();
	}
}

/*
 * A modal Swing dialog asks for the card PIN and logs into a PKCS#11 token through SunPKCS11,
 * using the library path under the key libreriaTarjeta. The caller builds it, calls
 * setVisible(true), which blocks until the dialog hides, and then reads getKeyStore. aceptar is
 * the only place that sets the store, and it does so only after a successful login. Cancelar, or
 * closing the window, hides the dialog and leaves the store null. A failed login shows an error
 * and keeps the dialog open for another try.
 */
package es.calteto.firmaJava.libreria.pkcs7;

import es.calteto.firmaJava.cliente.ClienteDeFirma;
import es.calteto.firmaJava.cliente.I18n;
import es.calteto.firmaJava.configuracion.Configuracion;

import java.awt.BorderLayout;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diálogo modal que pide el PIN de la tarjeta de firma y abre con él su almacén PKCS#11
 * (SunPKCS11 con la biblioteca de la clave libreriaTarjeta de la configuración).
 */
public class ValidaTarjeta extends JDialog {

	/** Logger de la clase. */
	static Log logger = LogFactory.getLog(ValidaTarjeta.class);

	/** Título del diálogo. */
	private static final String PKCS7_VALTARJETA_TEXT1 = "pkcs7.valtarjeta.text1";
	/** Etiqueta del PIN. */
	private static final String PKCS7_VALTARJETA_TEXT2 = "pkcs7.valtarjeta.text2";
	/** Botón Aceptar. */
	private static final String PKCS7_VALTARJETA_TEXT3 = "pkcs7.valtarjeta.text3";
	/** Botón Cancelar. */
	private static final String PKCS7_VALTARJETA_TEXT4 = "pkcs7.valtarjeta.text4";
	/** PIN incorrecto. */
	private static final String PKCS7_VALTARJETA_TEXT5 = "pkcs7.valtarjeta.text5";
	/** No se puede abrir la tarjeta. */
	private static final String PKCS7_VALTARJETA_TEXT6 = "pkcs7.valtarjeta.text6";

	/** Campo del PIN. */
	private final JPasswordField jPinField = new JPasswordField(12);
	/** Almacén de la tarjeta abierto con el PIN; null mientras no se entre. */
	private KeyStore keyStore = null;

	/**
	 * Crea el diálogo del PIN; se muestra con setVisible(true), que espera a que se cierre.
	 * @param cliente Ventana del cliente de firma, dueña del diálogo.
	 */
	public ValidaTarjeta(ClienteDeFirma cliente) {
		// The modal flag is what makes setVisible(true) block the caller until aceptar or Cancelar
		// hides the dialog.
		super(cliente, I18n.getResource(PKCS7_VALTARJETA_TEXT1), true);
		final JButton jAceptarButton = new JButton(I18n.getResource(PKCS7_VALTARJETA_TEXT3));
		final JButton jCancelarButton = new JButton(I18n.getResource(PKCS7_VALTARJETA_TEXT4));
		// The action runs on the Swing event thread, so the token login blocks the UI while it
		// lasts.
		jAceptarButton.addActionListener(e -> aceptar());
		// Cancelar cierra sin almacén.
		jCancelarButton.addActionListener(e -> setVisible(false));
		final JPanel jPinPanel = new JPanel();
		jPinPanel.add(new JLabel(I18n.getResource(PKCS7_VALTARJETA_TEXT2)));
		jPinPanel.add(jPinField);
		final JPanel jBotonesPanel = new JPanel();
		jBotonesPanel.add(jAceptarButton);
		jBotonesPanel.add(jCancelarButton);
		getContentPane().add(jPinPanel, BorderLayout.CENTER);
		getContentPane().add(jBotonesPanel, BorderLayout.SOUTH);
		// Intro en el PIN equivale a Aceptar.
		getRootPane().setDefaultButton(jAceptarButton);
		// pack must come before centring, because setLocationRelativeTo needs the final size.
		pack();
		setLocationRelativeTo(cliente);
	}

	/**
	 * Entra en la tarjeta con el PIN escrito y cierra el diálogo; si falla, lo dice y
	 * vuelve a pedir el PIN.
	 */
	private void aceptar() {
		// The configuration is reloaded on every attempt, so a retry picks up a changed
		// libreriaTarjeta value.
		final Configuracion configuracion = new Configuracion();
		configuracion.cargarConfiguracion();
		try {
			// configure returns a new provider instance for each attempt, named Tarjeta and
			// pointing at the configured native library.
			final KeyStore almacen = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11")
					.configure("--name=Tarjeta\nlibrary=" + configuracion.getValor("libreriaTarjeta")));
			// With a null stream, load logs into the token with the PIN. A rejected PIN or an
			// unreachable token throws here.
			almacen.load(null, jPinField.getPassword());
			// The field is set only after load succeeds, so a failed attempt never leaves a
			// half-opened store behind.
			keyStore = almacen;
			setVisible(false);
		} catch (Exception ex) {
			// The error is logged with its stack trace before the user is told.
			logger.error(ex.getMessage(), ex);
			// Un PIN rechazado llega como UnrecoverableKeyException en la causa; lo demás es fallo de la tarjeta.
			JOptionPane.showMessageDialog(this, ex.getCause() instanceof UnrecoverableKeyException
					? I18n.getResource(PKCS7_VALTARJETA_TEXT5) : I18n.getResource(PKCS7_VALTARJETA_TEXT6) + " " + ex.getMessage(),
					I18n.getResource(PKCS7_VALTARJETA_TEXT1), JOptionPane.ERROR_MESSAGE);
			// The PIN is cleared and the dialog stays visible, so the user can try again or
			// cancel.
			jPinField.setText("");
		}
	}

	/**
	 * Almacén de la tarjeta abierto con el PIN.
	 * @return El almacén, o null si se canceló el diálogo.
	 */
	public KeyStore getKeyStore() {
		// Read this only after setVisible(true) has returned.
		return keyStore;
	}
}

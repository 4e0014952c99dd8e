/*
 * Asks for the proxy password in a confirm dialog that holds the localized prompt with the user
 * name and a password field pre-filled with the current value.
 */
package es.calteto.firmaJava.cliente;

import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Petición al usuario de la contraseña de autenticación en el proxy.
 */
public class ValidaProxyAuth {
	/**
	 * Muestra un diálogo modal que pide la contraseña del usuario del proxy, rellena con la actual.
	 * @param cliente Ventana del cliente de firma sobre la que se muestra.
	 * @param usuario Usuario del proxy.
	 * @param password Contraseña actual.
	 * @return La contraseña introducida, o la actual si se cancela.
	 */
	public static String valida(ClienteDeFirma cliente, String usuario, String password) {
		JPasswordField campo = new JPasswordField(password, 20);
		int opcion = JOptionPane.showConfirmDialog(cliente,
				new Object[] {MessageFormat.format(I18n.getResource("cliente.proxyauth.text1"), usuario), campo},
				I18n.getResource("cliente.proxyauth.text2"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Only OK returns the typed text; Cancel or closing the dialog returns the old password
		// unchanged.
		return opcion == JOptionPane.OK_OPTION ? new String(campo.getPassword()) : password;
	}
}

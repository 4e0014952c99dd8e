/*
 * Checked exception for proxy connection or login failures; it carries a message but no cause.
 */
package es.calteto.firmaJava.ocsp;

/**
 * El proxy rechaza la conexión con el respondedor OCSP (por ejemplo, 407).
 */
public class OCSPProxyException extends Exception {
	public OCSPProxyException(String mensaje) {
		super(mensaje);
	}
}

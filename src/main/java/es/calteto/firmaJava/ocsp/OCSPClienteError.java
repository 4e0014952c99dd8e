/*
 * Checked exception raised when a server cannot be reached, answers with an error, or sends an
 * unusable response.
 */
package es.calteto.firmaJava.ocsp;

/**
 * Error del cliente OCSP: el respondedor no responde o su respuesta no se puede usar.
 */
public class OCSPClienteError extends Exception {
	public OCSPClienteError(String mensaje) {
		super(mensaje);
	}

	public OCSPClienteError(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}

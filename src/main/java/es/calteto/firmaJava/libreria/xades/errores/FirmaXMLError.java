/*
 * Checked exception of the XML signing library, with a message for the user and an optional cause.
 */
package es.calteto.firmaJava.libreria.xades.errores;

/**
 * Error de la librería de firma XML; su mensaje se muestra al usuario.
 */
public class FirmaXMLError extends Exception {
	public FirmaXMLError(String mensaje) {
		super(mensaje);
	}

	public FirmaXMLError(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}

package es.calteto.firmaJava.libreria.xades;

import java.io.File;

/**
 * Objeto que firma un XML con la clave de un certificado.
 */
public interface InterfazObjetoDeFirma {
	/**
	 * Prepara la firma leyendo sus parámetros de la configuración.
	 */
	void initSign() throws Exception;

	/**
	 * Firma el XML y escribe el resultado en destino + nombreArchivo.
	 * @param xml Fichero XML a firmar.
	 * @param destino Carpeta destino, terminada en separador.
	 * @param nombreArchivo Nombre del fichero firmado.
	 * @return true si se ha firmado.
	 */
	boolean sign(File xml, String destino, String nombreArchivo) throws Exception;
}

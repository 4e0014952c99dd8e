/*
 * Process-wide static slot for the files copied during the last signature; each call to
 * setFicheros replaces the previous array.
 */
package es.calteto.firmaJava.libreria.utilidades;

import java.io.File;

/**
 * Ficheros adjuntos de la última firma.
 */
public class FicherosFirma {
	/** Copias de los ficheros firmados, en el orden de la firma. */
	private static File[] ficheros = null;

	/**
	 * Guarda los ficheros adjuntos de la firma.
	 * @param ficheros Copias de los ficheros firmados.
	 */
	public static void setFicheros(File[] ficheros) {
		// The array reference is kept as given, so later changes the caller makes to its elements
		// show through here.
		FicherosFirma.ficheros = ficheros;
	}
}

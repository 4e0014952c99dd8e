/*
 * Copies a file and, in the same pass, streams its Base64 text into a writer that is building an
 * XML document; the writer stays open for the caller.
 */
package es.calteto.firmaJava.libreria.utilidades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Base64;

/**
 * Utilidades de ficheros de la firma.
 */
public class Utilidades {
	/**
	 * Copia origen en adjunto y escribe su contenido en Base64 en destino, por bloques.
	 * @param origen Fichero a firmar.
	 * @param adjunto Copia del fichero.
	 * @param destino XML que se está componiendo.
	 * @throws IOException Si falla la lectura o la escritura.
	 */
	public static void writeInputStream(File origen, File adjunto, Writer destino) throws IOException {
		try (InputStream is = new FileInputStream(origen); OutputStream os = new FileOutputStream(adjunto)) {
			// Bloques múltiplos de 3: su Base64 concatenado es el del fichero entero.
			final byte[] bloque = new byte[3 * 16384];
			int leidos;
			// readNBytes fills the whole block except at end of file, so every block before the
			// last is exactly 49152 bytes and emits 65536 characters with no padding. The loop
			// ends when 0 bytes are read.
			while ((leidos = is.readNBytes(bloque, 0, bloque.length)) > 0) {
				os.write(bloque, 0, leidos);
				// copyOf trims the last partial block so stale bytes from the previous read are
				// not encoded.
				destino.write(Base64.getEncoder().encodeToString(Arrays.copyOf(bloque, leidos)));
			}
		}
	}
}

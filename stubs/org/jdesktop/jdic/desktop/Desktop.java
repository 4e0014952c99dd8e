/*
 * Sustituto de JDIC (org.jdesktop.jdic.desktop.Desktop, que no está en ningún repositorio): abre un fichero con el
 * visor del escritorio mediante java.awt.Desktop o, si éste no puede, xdg-open.
 */
package org.jdesktop.jdic.desktop;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Apertura de ficheros con el visor del escritorio.
 */
public class Desktop {
	/**
	 * Abre el fichero con el visor del escritorio.
	 * @param fichero Fichero a abrir.
	 * @throws Exception Si el fichero no existe o no se puede abrir.
	 */
	public static void open(File fichero) throws Exception {
		if (!fichero.isFile()) {
			throw new Exception("No existe el fichero " + fichero.getAbsolutePath());
		}
		try {
			java.awt.Desktop.getDesktop().open(fichero);
		} catch (Exception sinEscritorio) {
			// Sin escritorio que lo abra (o sin soporte de java.awt.Desktop) se prueba xdg-open.
			try {
				Process proceso = new ProcessBuilder("xdg-open", fichero.getAbsolutePath()).inheritIO().start();
				if (proceso.waitFor(3, TimeUnit.SECONDS) && proceso.exitValue() != 0) {
					throw new Exception("xdg-open terminó con el código " + proceso.exitValue());
				}
			} catch (Exception e) {
				throw new Exception("No se puede abrir " + fichero.getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}
	}
}

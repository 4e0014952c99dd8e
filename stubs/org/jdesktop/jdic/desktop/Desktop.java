/*
 * Sustituto de JDIC (org.jdesktop.jdic.desktop.Desktop, que no está en ningún repositorio): abre un fichero con el
 * visor del escritorio mediante java.awt.Desktop o, si no lo admite, xdg-open.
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
			if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
				java.awt.Desktop.getDesktop().open(fichero);
				return;
			}
			Process proceso = new ProcessBuilder("xdg-open", fichero.getAbsolutePath()).inheritIO().start();
			if (proceso.waitFor(3, TimeUnit.SECONDS) && proceso.exitValue() != 0) {
				throw new Exception("xdg-open terminó con el código " + proceso.exitValue());
			}
		} catch (Exception e) {
			throw new Exception("No se puede abrir " + fichero.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}
}

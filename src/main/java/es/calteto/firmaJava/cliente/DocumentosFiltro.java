/*
 * File-chooser filter that keeps directories, so the user can browse, and files ending in .xml or
 * .p7s.
 */
package es.calteto.firmaJava.cliente;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro del selector de ficheros de la validación de firma: muestra las carpetas
 * y los ficheros firmados (.xml y .p7s).
 */
public class DocumentosFiltro extends FileFilter {
	public boolean accept(File fichero) {
		// Lower-casing makes the extension test case-insensitive, so "FIRMA.XML" also passes.
		String nombre = fichero.getName().toLowerCase();
		return fichero.isDirectory() || nombre.endsWith(".xml") || nombre.endsWith(".p7s");
	}

	public String getDescription() {
		return I18n.getResource("cliente.clidefirma.text70");
	}
}

/*
 * Adapts a Vector of X509Certificate to a Swing table: row i is the certificate at index i, and
 * every cell is computed from it on demand, so the table shows whatever the vector holds when it
 * repaints.
 */
package es.calteto.firmaJava.cliente;

import es.calteto.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Modelo de la tabla de certificados: una fila por certificado, en el orden de la lista, con
 * titular, emisor y fechas de validez.
 */
public class CertificadoModeloTabla extends AbstractTableModel {
	/** Títulos de las columnas. */
	private final String[] columnas;
	/** Certificados X509 mostrados. */
	private final Vector certificados;

	/**
	 * Crea el modelo.
	 * @param columnas Títulos: emitido a, emitido por, válido desde, válido hasta.
	 * @param certificados Vector de X509Certificate.
	 */
	public CertificadoModeloTabla(String[] columnas, Vector certificados) {
		this.columnas = columnas;
		this.certificados = certificados;
	}

	/** Número de certificados. */
	public int getRowCount() {
		return certificados.size();
	}

	/** Número de columnas. */
	public int getColumnCount() {
		return columnas.length;
	}

	/** Título de la columna. */
	public String getColumnName(int columna) {
		// An index beyond the titles array throws ArrayIndexOutOfBoundsException.
		return columnas[columna];
	}

	/** Dato de un certificado: CN del titular, CN del emisor, inicio o fin de la validez. */
	public Object getValueAt(int fila, int columna) {
		// The cast throws ClassCastException if the vector holds anything but an X509Certificate;
		// a new formatter per call means no formatter state is shared between cells.
		final X509Certificate c = (X509Certificate) certificados.get(fila);
		final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		switch (columna) {
		case 0:
			return UtilidadFirmaElectronica.obtenerCN(c.getSubjectX500Principal());
		case 1:
			return UtilidadFirmaElectronica.obtenerCN(c.getIssuerX500Principal());
		case 2:
			return formato.format(c.getNotBefore());
		// Column 3 and any higher index land here, so extra titles would all repeat the end of
		// validity.
		default:
			return formato.format(c.getNotAfter());
		}
	}
}

package es.calteto.firmaJava.cliente;
import java.util.Vector;
import javax.swing.table.AbstractTableModel;
public class CertificadoModeloTabla extends AbstractTableModel {
	public CertificadoModeloTabla(String[] columnas, Vector certificados) { throw new UnsupportedOperationException("pendiente"); }
	public int getRowCount() { throw new UnsupportedOperationException("pendiente"); }
	public int getColumnCount() { throw new UnsupportedOperationException("pendiente"); }
	public Object getValueAt(int fila, int columna) { throw new UnsupportedOperationException("pendiente"); }
}

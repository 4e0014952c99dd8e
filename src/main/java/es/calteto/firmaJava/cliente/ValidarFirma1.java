package es.calteto.firmaJava.cliente;
import java.io.File;
import javax.swing.JPanel;
public class ValidarFirma1 extends JPanel implements PasoAsistente, ConstantesCliente {
	public ValidarFirma1(ClienteDeFirma cliente, boolean origen) { throw new UnsupportedOperationException("pendiente"); }
	public boolean validarFichero(File fichero) { throw new UnsupportedOperationException("pendiente"); }
	public void siguientePaso() { throw new UnsupportedOperationException("pendiente"); }
	public void anteriorPaso() { throw new UnsupportedOperationException("pendiente"); }
	public boolean validarCampos() { throw new UnsupportedOperationException("pendiente"); }
}

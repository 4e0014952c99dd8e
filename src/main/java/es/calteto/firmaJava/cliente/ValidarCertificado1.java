package es.calteto.firmaJava.cliente;
import javax.swing.JPanel;
public class ValidarCertificado1 extends JPanel implements PasoAsistente, ConstantesCliente {
	public ValidarCertificado1(ClienteDeFirma cliente) throws Exception { throw new UnsupportedOperationException("pendiente"); }
	public void siguientePaso() { throw new UnsupportedOperationException("pendiente"); }
	public void anteriorPaso() { throw new UnsupportedOperationException("pendiente"); }
	public boolean validarCampos() { throw new UnsupportedOperationException("pendiente"); }
}

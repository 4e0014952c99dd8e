package es.calteto.firmaJava.libreria.pkcs7;
import es.calteto.firmaJava.cliente.ClienteDeFirma;
import java.security.KeyStore;
import javax.swing.JDialog;
public class ValidaTarjeta extends JDialog {
	public ValidaTarjeta(ClienteDeFirma cliente) { throw new UnsupportedOperationException("pendiente"); }
	public KeyStore getKeyStore() { throw new UnsupportedOperationException("pendiente"); }
}

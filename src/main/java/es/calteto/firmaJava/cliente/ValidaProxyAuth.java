package es.calteto.firmaJava.cliente;
public class ValidaProxyAuth {
	public static String valida(ClienteDeFirma cliente, String usuario, String password) { throw new UnsupportedOperationException("pendiente"); }
}

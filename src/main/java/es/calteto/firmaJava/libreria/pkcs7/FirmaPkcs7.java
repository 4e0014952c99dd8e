package es.calteto.firmaJava.libreria.pkcs7;
import java.security.cert.X509Certificate;
public class FirmaPkcs7 {
	public static byte[] firmar(ValidaTarjeta vt, X509Certificate cert, byte[] datos) throws Exception { throw new UnsupportedOperationException("pendiente"); }
}

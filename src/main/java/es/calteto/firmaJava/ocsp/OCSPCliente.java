package es.calteto.firmaJava.ocsp;
import java.security.cert.X509Certificate;
public class OCSPCliente {
	public OCSPCliente(String url) { throw new UnsupportedOperationException("pendiente"); }
	public OCSPCliente(String url, String proxyHost, int proxyPort, String proxyUser, String proxyPass) { throw new UnsupportedOperationException("pendiente"); }
	public RespuestaOCSP validateCert(X509Certificate cert) throws OCSPClienteError, OCSPProxyException { throw new UnsupportedOperationException("pendiente"); }
}

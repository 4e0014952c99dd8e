package es.calteto.firmaJava.libreria.utilidades;
import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.libreria.xades.InterfazFirma;
import es.calteto.firmaJava.libreria.xades.InterfazObjetoDeFirma;
import java.security.cert.X509Certificate;
import java.util.Vector;
public class UtilidadFirmaElectronica {
	public static InterfazFirma getSignatureInstance(EnumAlmacenCertificados almacen) { throw new UnsupportedOperationException("pendiente"); }
	public static InterfazObjetoDeFirma getSignatureObject(EnumAlmacenCertificados almacen, X509Certificate cert, String rutaProfileMozilla, Configuracion configuracion) { throw new UnsupportedOperationException("pendiente"); }
	public static Vector filtraDNIe(Vector certificados) { throw new UnsupportedOperationException("pendiente"); }
	public static Vector filtraCertificados(Vector certificados, String issuerDN) { throw new UnsupportedOperationException("pendiente"); }
}

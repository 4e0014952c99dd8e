package es.calteto.firmaJava.libreria.xades;
import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import java.security.cert.X509Certificate;
import org.w3c.dom.Element;
public class FirmaXadesExtendida {
	public static void extender(Element firma, X509Certificate[] cadena, EnumFormatoFirma formato, Configuracion configuracion) throws Exception { throw new UnsupportedOperationException("pendiente"); }
}

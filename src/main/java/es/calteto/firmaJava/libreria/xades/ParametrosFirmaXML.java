package es.calteto.firmaJava.libreria.xades;
public class ParametrosFirmaXML {
	public static void initialize() { throw new UnsupportedOperationException("pendiente"); }
}

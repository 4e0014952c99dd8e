/*
 * Holds the settings of the XML signature in progress as static state shared by the package: the
 * Ids of the nodes to sign and the XAdES format. Both get their defaults when the class loads and
 * can be reset with initialize.
 */
package es.calteto.firmaJava.libreria.xades;

import es.calteto.firmaJava.configuracion.EnumFormatoFirma;

/**
 * Parámetros de la firma XML en curso, leídos de la configuración en initSign.
 */
public class ParametrosFirmaXML {
	/** Ids de los nodos a firmar (clave xmlNodeToSign). */
	static String[] nodosAFirmar;
	/** Formato XAdES de la firma. */
	static EnumFormatoFirma formato;

	static {
		initialize();
	}

	/**
	 * Vuelve a los valores por defecto: sin nodos a firmar, XAdES-BES.
	 */
	public static void initialize() {
		// The default is an empty array rather than null, so code that loops over the nodes does
		// nothing when none is configured.
		nodosAFirmar = new String[0];
		formato = EnumFormatoFirma.XAdES_BES;
	}
}

/*
 * Looks up the texts of the ocsp package in a resource bundle. The locale lives in a static field
 * shared by the whole process, so setLocaleCountry changes the language of every later lookup.
 */
package es.calteto.firmaJava.ocsp;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Textos internacionalizados del paquete ocsp, del paquete de recursos
 * es.calteto.firmaJava.ocsp.mensajes.
 */
public class I18n {
	/** Nombre del paquete de recursos. */
	private static final String STR_BUNDLE_BASENAME = "es.calteto.firmaJava.ocsp.mensajes";
	/** Locale en uso; español de España por defecto. */
	private static Locale locale = new Locale("es", "ES");

	/**
	 * Establece el idioma y el país de los textos.
	 * @param idioma Idioma (ISO 639).
	 * @param pais País (ISO 3166).
	 */
	public static void setLocaleCountry(String idioma, String pais) {
		I18n.locale = new Locale(idioma, pais);
	}

	/**
	 * Texto localizado de la clave.
	 * @param key Identificador del texto.
	 */
	public static String getResource(String key) {
		// The bundle is requested on each call, with ResourceBundle caching it, so a locale change
		// applies at once; a missing key throws MissingResourceException.
		return ResourceBundle.getBundle(STR_BUNDLE_BASENAME, locale).getString(key);
	}
}

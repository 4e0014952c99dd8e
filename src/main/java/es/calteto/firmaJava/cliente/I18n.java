package es.calteto.firmaJava.cliente;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 *	<p>Esta clase proporciona soporte internacionalizado para la aplicación.</p>
 *	<p>El Paquete de recursos que nos va a proporcionar la cadena de carácteres
 * localizado es el i18n</p>
 */
public class I18n {
	/**
	 * Cadena constante empleada como nombre del idioma ESPAÑOL.
	 */
	private static final String LOCALE_LANGUAGE_ES = "es";
	
	/**
	 * Cadena constante empleada como nombre del país ESPAÑA.
	 */
	private static final String LOCALE_COUNTRY_ES = "ES";
	
	/**
	 * Indica el nombre del paquete de recursos(properties)
	 * que proporciona la cadena internacionalizada.
	 */
	private static final String STR_BUNDLE_BASENAME = "i18n";
	
	/**
	 * Objeto Locale que contiene los datos por defecto (idioma + país).
	 */
	private static Locale locale = new Locale(LOCALE_LANGUAGE_ES, LOCALE_COUNTRY_ES);
	
	/**
	 * Obtiene la cadena localizada almacenada en el paquete de recursos por defecto,
	 * identificada por el parámetro key.
	 * @param key Identificador de la cadena localizada.
	 */
	public static String getResource(String key) {
		// The default locale is es_ES, or whatever the last call to setLocale set.
		return getResource(key, locale);
	}
	
	/**
	 * Obtiene la cadena localizada almacenada en el paquete de recursos correspondiente
	 * al locale especificado, identificada por el parámetro key.
	 * @param key Identificador de la cadena localizada.
	 * @param locale Identificador del país (ISO 3166, dos letras) y del idioma (ISO 639).
	 **/
	public static String getResource(String key, Locale locale) {
		// The bundle is looked up on every call. A missing key throws MissingResourceException, as
		// ResourceBundle does.
		return ResourceBundle.getBundle(STR_BUNDLE_BASENAME, locale).getString(key);
	}
	
	/**
	 * Devuelve el Locale que se usa por defecto.
	 * @return El Locale por defecto.
	 */
	public static Locale getLocale() {
		return locale;
	}

	/**
	 * Propone nuevos ajustes de Locale. 
	 * @param pais La cadena de caracteres que indica el país.
	 * @param idioma La cadena de caracteres que indica el idioma.
	 */
	public static void setLocale(String pais, String idioma) {
		// The locale is static, so the change affects every later getResource(key) call in the
		// application.
		I18n.locale = new Locale(idioma, pais);
	}

}

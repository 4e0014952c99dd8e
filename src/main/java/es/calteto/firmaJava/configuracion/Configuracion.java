/*
 * Holds the application's settings in one Properties object layered from two sources: the
 * class-path defaults, then the user's file, whose keys override them. Getters return raw strings,
 * and the typed views for format and store fall back to a default when the value is absent or
 * unknown. Changes stay in memory until guardarConfiguracion writes them back.
 */
package es.calteto.firmaJava.configuracion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * <p>Configuración general de la aplicación.</p>
 * <p>Los valores por defecto se leen de configuracion.properties en el class path;
 * la copia del usuario (firmaJava.properties en su carpeta personal) los sustituye,
 * y es la que escribe {@link #guardarConfiguracion()}.</p>
 */
public class Configuracion {
	/** Fichero de valores por defecto, en el class path. */
	private static final String FICHERO_DEFECTO = "/configuracion.properties";
	/** Nombre del fichero del usuario, en su carpeta personal. */
	private static final String FICHERO_USUARIO = "firmaJava.properties";
	/** Clave del formato de firma XAdES. */
	private static final String CLAVE_FORMATO = "formatoXades";
	/** Clave del almacén de certificados. */
	private static final String CLAVE_ALMACEN = "almacenCerts";
	/** Valor del almacén de Mozilla. */
	private static final String ALMACEN_MOZILLA = "MOZILLA";
	/** Valor afirmativo de las opciones. */
	private static final String SI = "S";

	/** Propiedades cargadas. */
	private final Properties propiedades = new Properties();

	/**
	 * Carga los valores por defecto y, encima, los del fichero del usuario si existe.
	 */
	public void cargarConfiguracion() {
		// Clearing first makes a reload drop keys set in memory since the last load.
		propiedades.clear();
		try (InputStream is = Configuracion.class.getResourceAsStream(FICHERO_DEFECTO)) {
			propiedades.load(is);
		} catch (IOException e) {
			throw new IllegalStateException(FICHERO_DEFECTO, e);
		}
		File ficheroUsuario = getFicheroUsuario();
		if (ficheroUsuario.isFile()) {
			try (InputStream is = new FileInputStream(ficheroUsuario)) {
				// Loading into the same object overwrites only the keys the user file contains;
				// the rest keep their defaults.
				propiedades.load(is);
			} catch (IOException e) {
				// A read failure is rethrown unchecked, carrying the file path as its message.
				throw new IllegalStateException(ficheroUsuario.getPath(), e);
			}
		}
	}

	/**
	 * Guarda la configuración actual en el fichero del usuario.
	 * @throws IOException Si no se puede escribir.
	 */
	public void guardarConfiguracion() throws IOException {
		try (OutputStream os = new FileOutputStream(getFicheroUsuario())) {
			// store writes every current property, defaults included, so after one save the user
			// file holds a full copy and later changes to the defaults no longer show for those
			// keys.
			propiedades.store(os, null);
		}
	}

	/**
	 * Fichero de configuración del usuario.
	 */
	public static File getFicheroUsuario() {
		// Resolved from the user.home system property on every call.
		return new File(System.getProperty("user.home"), FICHERO_USUARIO);
	}

	/**
	 * Valor de una clave, o null si no existe.
	 * @param clave Nombre de la propiedad.
	 */
	public String getValor(String clave) {
		return propiedades.getProperty(clave);
	}

	/**
	 * Establece el valor de una clave.
	 * @param clave Nombre de la propiedad.
	 * @param valor Nuevo valor.
	 */
	public void setValor(String clave, String valor) {
		propiedades.setProperty(clave, valor);
	}

	/**
	 * Indica si la opción vale "S".
	 * @param clave Nombre de la propiedad.
	 */
	public boolean comparar(String clave) {
		// Exact, case-sensitive comparison: "s" or a missing key give false.
		return SI.equals(getValor(clave));
	}

	/**
	 * Formato de firma configurado; XAdES-BES si no se indica o no se reconoce.
	 */
	public EnumFormatoFirma getFormatoXades() {
		for (EnumFormatoFirma formato : EnumFormatoFirma.values()) {
			// The value must equal the constant name exactly, so "XAdES_XL" matches while
			// "xades_xl" falls back to XAdES_BES.
			if (formato.name().equals(getValor(CLAVE_FORMATO))) {
				return formato;
			}
		}
		return EnumFormatoFirma.XAdES_BES;
	}

	/**
	 * Establece el formato de firma.
	 * @param formato Formato XAdES.
	 */
	public void setFormatoXades(EnumFormatoFirma formato) {
		setValor(CLAVE_FORMATO, formato.name());
	}

	/**
	 * Almacén de certificados configurado: "MOZILLA" da el de Mozilla, cualquier otro el de Windows.
	 */
	public EnumAlmacenCertificados getAlmacenCertificados() {
		if (ALMACEN_MOZILLA.equals(getValor(CLAVE_ALMACEN))) {
			return EnumAlmacenCertificados.ALMACEN_MOZILLA;
		}
		return EnumAlmacenCertificados.ALMACEN_EXPLORER;
	}

	/**
	 * Indica si la cadena es nula o sólo tiene blancos.
	 * @param cadena Cadena a comprobar.
	 */
	public static boolean isEmpty(String cadena) {
		// Strings of only whitespace, such as "  ", count as empty.
		return cadena == null || cadena.trim().length() == 0;
	}
}

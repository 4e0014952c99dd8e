package es.calteto.firmaJava.configuracion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Datos de despliegue de la aplicación, leídos una sola vez del fichero
 * despliegue.properties del class path.
 */
public class DespliegueConfiguracionMng {
	/** Fichero de propiedades de despliegue. */
	private static final String FICHERO_DESPLIEGUE = "/despliegue.properties";
	/** Instancia única. */
	private static DespliegueConfiguracionMng instancia = null;
	/** Propiedades leídas. */
	private final Properties propiedades = new Properties();

	private DespliegueConfiguracionMng() {
		try (InputStream is = DespliegueConfiguracionMng.class.getResourceAsStream(FICHERO_DESPLIEGUE)) {
			if (is != null) {
				propiedades.load(is);
			}
		} catch (IOException e) {
			throw new IllegalStateException(FICHERO_DESPLIEGUE, e);
		}
	}

	/**
	 * Devuelve la instancia única del gestor.
	 */
	public static synchronized DespliegueConfiguracionMng getInstance() {
		if (instancia == null) {
			instancia = new DespliegueConfiguracionMng();
		}
		return instancia;
	}

	/**
	 * Valor booleano de una clave; false si no existe.
	 * @param clave Nombre de la propiedad.
	 */
	public boolean getBoolean(String clave) {
		return Boolean.parseBoolean(propiedades.getProperty(clave, "false").trim());
	}
}

/*
 * Sends a POST body to one fixed URL and returns the response bytes; it serves as the base class
 * of the OCSP and time-stamp clients. The constructor resolves the proxy and builds the Basic
 * Proxy-Authorization header once. enviar then opens a new connection on each call, writes the
 * body, checks the status code and reads the reply. Failures are split into proxy problems
 * (OCSPProxyException) and server problems (OCSPClienteError), and their texts come from the ocsp
 * message bundle through mensaje.
 */
package es.calteto.firmaJava.ocsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Base64;

/**
 * Petición HTTP POST a un servidor (respondedor OCSP o servidor de sello de tiempo),
 * directa o a través de un proxy HTTP, con autenticación Basic en el proxy si se da usuario.
 */
public class ClienteHttp {
	/** Código HTTP con el que el proxy exige autenticación. */
	private static final int HTTP_PROXY_AUTH = 407;
	/** URL del servidor. */
	private final String url;
	/** Proxy por el que se conecta; Proxy.NO_PROXY si no hay. */
	private final Proxy proxy;
	/** Cabecera Proxy-Authorization, o null sin autenticación. */
	private final String autorizacion;

	/**
	 * Cliente HTTP.
	 * @param url URL del servidor.
	 * @param proxyHost Servidor proxy (nombre, o URL de la que se toma el nombre); null o vacío sin proxy.
	 * @param proxyPort Puerto del proxy.
	 * @param proxyUser Usuario del proxy; null o vacío sin autenticación.
	 * @param proxyPass Contraseña del usuario del proxy.
	 */
	public ClienteHttp(String url, String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.url = url;
		if (proxyHost == null || proxyHost.trim().length() == 0) {
			this.proxy = Proxy.NO_PROXY;
		} else {
			String host = proxyHost.contains("://") ? URI.create(proxyHost.trim()).getHost() : proxyHost.trim();
			this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, proxyPort));
		}
		// The header is "Basic " followed by the Base64 of user:password in UTF-8. A null password
		// counts as empty, so user u encodes "u:".
		this.autorizacion = proxyUser == null || proxyUser.length() == 0 ? null : "Basic " + Base64.getEncoder()
				.encodeToString((proxyUser + ":" + (proxyPass == null ? "" : proxyPass)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Envía los datos por POST y devuelve el cuerpo de la respuesta.
	 * @param tipo Content-Type de la petición.
	 * @param datos Cuerpo de la petición.
	 * @return Cuerpo de la respuesta (código 200).
	 * @throws OCSPProxyException Si no se puede conectar con el proxy o éste rechaza la autenticación.
	 * @throws OCSPClienteError Si el servidor no responde o no responde 200.
	 */
	protected byte[] enviar(String tipo, byte[] datos) throws OCSPClienteError, OCSPProxyException {
		HttpURLConnection con;
		try {
			// Passing Proxy.NO_PROXY makes the connection go direct, ignoring any system-wide
			// proxy settings.
			con = (HttpURLConnection) new URL(url).openConnection(proxy);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", tipo);
			if (autorizacion != null) {
				con.setRequestProperty("Proxy-Authorization", autorizacion);
			}
			// Writing the body is what connects, so unreachable hosts and refused connections are
			// caught by the handler below.
			try (OutputStream os = con.getOutputStream()) {
				os.write(datos);
			}
		} catch (IOException | IllegalArgumentException e) {
			// When a proxy is configured, every failure at this stage is reported as
			// OCSPProxyException; only a direct connection gives OCSPClienteError here.
			if (proxy != Proxy.NO_PROXY) {
				throw new OCSPProxyException(mensaje("http.proxy", proxy.address(), e.getMessage()));
			}
			throw new OCSPClienteError(mensaje("http.conexion", url, e.getMessage()), e);
		}
		try {
			int codigo = con.getResponseCode();
			// 407 is tested before the general non-200 test, so a rejected proxy login is reported
			// as a proxy problem and not as a server error code.
			if (codigo == HTTP_PROXY_AUTH) {
				throw new OCSPProxyException(mensaje("http.proxyAuth", proxy.address(), codigo));
			}
			if (codigo != HttpURLConnection.HTTP_OK) {
				throw new OCSPClienteError(mensaje("http.codigo", url, codigo));
			}
			// Only a 200 response gets this far; its whole body is read into memory.
			try (InputStream is = con.getInputStream()) {
				return is.readAllBytes();
			}
		} catch (IOException e) {
			throw new OCSPClienteError(mensaje("http.conexion", url, e.getMessage()), e);
		} finally {
			// The connection is released on every exit, including the exceptions thrown above.
			con.disconnect();
		}
	}

	/**
	 * Texto del paquete de mensajes ocsp con sus argumentos.
	 * @param clave Clave del texto.
	 * @param argumentos Valores de {0}, {1}...
	 */
	static String mensaje(String clave, Object... argumentos) {
		// For example, key http.codigo with the URL and 500 fills {0} and {1} of the bundle text;
		// an unknown key makes the bundle throw MissingResourceException.
		return MessageFormat.format(I18n.getResource(clave), argumentos);
	}
}

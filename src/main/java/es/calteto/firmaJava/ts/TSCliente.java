/*
 * Obtains an RFC 3161 time stamp over some data. It hashes the data with the configured algorithm,
 * posts the request through enviar, inherited from ClienteHttp, and returns the token only after
 * the response has been matched to the request. HTTP and proxy failures come out as ClienteHttp's
 * OCSP exceptions, while protocol failures are wrapped in a plain Exception with a ts bundle
 * message.
 */
package es.calteto.firmaJava.ts;

import es.calteto.firmaJava.ocsp.ClienteHttp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Cliente de sello de tiempo (RFC 3161) por HTTP POST, directamente o a través de un proxy.
 */
public class TSCliente extends ClienteHttp {
	/** Algoritmo de resumen de los datos sellados (p. ej. SHA-256). */
	private final String algoritmo;

	/**
	 * Cliente de sello de tiempo.
	 * @param url URL del servidor de sello de tiempo.
	 * @param algoritmo Algoritmo de resumen (nombre JCA, p. ej. SHA-256).
	 * @param proxyHost Servidor proxy; null o vacío sin proxy.
	 * @param proxyPort Puerto del proxy.
	 * @param proxyUser Usuario del proxy; null sin autenticación.
	 * @param proxyPass Contraseña del usuario del proxy.
	 */
	public TSCliente(String url, String algoritmo, String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		super(url, proxyHost, proxyPort, proxyUser, proxyPass);
		this.algoritmo = algoritmo;
	}

	/**
	 * Pide un sello de tiempo sobre el resumen de los datos, con nonce y pidiendo el
	 * certificado de la TSA, y comprueba que la respuesta corresponde a la petición.
	 * @param datos Datos a sellar.
	 * @return El TimeStampToken en DER.
	 * @throws Exception Si el servidor no responde, rechaza la petición o la respuesta no le corresponde.
	 */
	public byte[] sellar(byte[] datos) throws Exception {
		TimeStampRequestGenerator generador = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token, so the token carries what is
		// needed to check it.
		generador.setCertReq(true);
		// The one algorithm name sets both the digest OID in the request and the hash that is
		// computed. A random 64-bit nonce ties the response to this request.
		TimeStampRequest peticion = generador.generate(new DefaultDigestAlgorithmIdentifierFinder().find(algoritmo),
				MessageDigest.getInstance(algoritmo).digest(datos), new BigInteger(64, new SecureRandom()));
		try {
			TimeStampResponse respuesta = new TimeStampResponse(enviar("application/timestamp-query", peticion.getEncoded()));
			// validate checks that the token in the response matches this request, including
			// digest and nonce, and throws TSPException on a mismatch.
			respuesta.validate(peticion);
			TimeStampToken sello = respuesta.getTimeStampToken();
			// A rejected request passes validate but carries no token; the server's status text is
			// then put in the message.
			if (sello == null) {
				throw new Exception(MessageFormat.format(I18n.getResource("ts.rechazado"), respuesta.getStatusString()));
			}
			return sello.getEncoded();
		} catch (TSPException | IOException e) {
			throw new Exception(MessageFormat.format(I18n.getResource("ts.noValida"), e.getMessage()), e);
		}
	}
}

/*
 * Result of one OCSP check: a numeric code, a display text and, when a responder answered, the raw
 * DER response. The public constructors leave the DER null; only code in this package can attach
 * it, through the package-private constructor.
 */
package es.calteto.firmaJava.ocsp;

/**
 * Respuesta de la validación OCSP de un certificado: 0 válido, 1 revocado,
 * 2 o más otra respuesta (desconocido, o estado de error del respondedor); negativo sin respuesta.
 */
public class RespuestaOCSP {
	/** Código de la respuesta. */
	private int nroRespuesta;
	/** Texto de la respuesta. */
	private String mensajeRespuesta;
	/** OCSPResponse en DER tal como la envió el respondedor, o null. */
	private byte[] respuestaCodificada;

	/**
	 * Respuesta vacía (código -1, todavía sin respuesta).
	 */
	public RespuestaOCSP() {
		// Code -1 with a null text marks a check for which no answer has been obtained yet.
		this(-1, null);
	}

	/**
	 * Respuesta con código y texto.
	 * @param nroRespuesta 0 válido, 1 revocado, 2 o más otra respuesta.
	 * @param mensajeRespuesta Texto de la respuesta.
	 */
	public RespuestaOCSP(int nroRespuesta, String mensajeRespuesta) {
		this(nroRespuesta, mensajeRespuesta, null);
	}

	/**
	 * Respuesta recibida del respondedor.
	 * @param nroRespuesta Código de la respuesta.
	 * @param mensajeRespuesta Texto de la respuesta.
	 * @param respuestaCodificada OCSPResponse en DER.
	 */
	RespuestaOCSP(int nroRespuesta, String mensajeRespuesta, byte[] respuestaCodificada) {
		this.nroRespuesta = nroRespuesta;
		this.mensajeRespuesta = mensajeRespuesta;
		// The array is stored as given, not copied, and getRespuestaCodificada returns that same
		// array, so changes made through either reference are shared.
		this.respuestaCodificada = respuestaCodificada;
	}

	/**
	 * Código de la respuesta: 0 válido, 1 revocado, 2 o más otra respuesta.
	 */
	public int getNroRespuesta() {
		return nroRespuesta;
	}

	/**
	 * Texto de la respuesta.
	 */
	public String getMensajeRespuesta() {
		return mensajeRespuesta;
	}

	/**
	 * OCSPResponse en DER recibida del respondedor (la que incluyen XAdES-C y XAdES-XL), o null.
	 */
	public byte[] getRespuestaCodificada() {
		return respuestaCodificada;
	}
}

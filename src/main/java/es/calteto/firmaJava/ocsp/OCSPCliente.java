/*
 * Asks an OCSP responder for the status of one certificate and turns the answer into a
 * RespuestaOCSP. validateCert builds a SHA-1 CertificateID from the issuer and the serial number,
 * and posts it through enviar, inherited from ClienteHttp. It then accepts the response only if it
 * was signed by the issuer, or by a delegated responder certificate that the issuer signed, and
 * maps the matching single response to a code. When no issuer is passed, buscarEmisor loads the
 * configuration and takes the issuer from the chain stored with the certificate in the configured
 * store.
 */
package es.calteto.firmaJava.ocsp;

import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Cliente OCSP (RFC 6960): pregunta al respondedor por el estado de un certificado,
 * por HTTP POST, directamente o a través de un proxy.
 * <p>La petición necesita el certificado emisor; como validateCert sólo recibe el certificado,
 * el emisor se toma de la cadena con la que el almacén de certificados configurado (el mismo
 * del que sale el certificado: Windows "My" o el perfil de Mozilla) guarda ese certificado.</p>
 */
public class OCSPCliente extends ClienteHttp {

	/**
	 * Cliente OCSP sin proxy.
	 * @param url URL del respondedor OCSP.
	 */
	public OCSPCliente(String url) {
		this(url, null, 0, null, null);
	}

	/**
	 * Cliente OCSP a través de un proxy.
	 * @param url URL del respondedor OCSP.
	 * @param proxyHost Servidor proxy; null o vacío sin proxy.
	 * @param proxyPort Puerto del proxy.
	 * @param proxyUser Usuario del proxy; null sin autenticación.
	 * @param proxyPass Contraseña del usuario del proxy.
	 */
	public OCSPCliente(String url, String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		super(url, proxyHost, proxyPort, proxyUser, proxyPass);
	}

	/**
	 * Estado del certificado, con el emisor buscado en el almacén configurado.
	 * @param cert Certificado a validar.
	 * @return La respuesta: 0 válido, 1 revocado, 2 desconocido, 3 error del respondedor.
	 * @throws OCSPClienteError Si no se encuentra el emisor, el respondedor no responde o su respuesta no sirve.
	 * @throws OCSPProxyException Si el proxy rechaza la conexión.
	 */
	public RespuestaOCSP validateCert(X509Certificate cert) throws OCSPClienteError, OCSPProxyException {
		return validateCert(cert, null);
	}

	/**
	 * Estado del certificado emitido por emisor. La respuesta debe estar firmada por el emisor
	 * o por un respondedor al que éste haya delegado (id-kp-OCSPSigning).
	 * @param cert Certificado a validar.
	 * @param emisor Certificado de la AC que lo emitió; si es null se busca en el almacén configurado.
	 * @return La respuesta, con la OCSPResponse en DER.
	 * @throws OCSPClienteError Si el respondedor no responde o su respuesta no sirve.
	 * @throws OCSPProxyException Si el proxy rechaza la conexión.
	 */
	public RespuestaOCSP validateCert(X509Certificate cert, X509Certificate emisor) throws OCSPClienteError, OCSPProxyException {
		byte[] der;
		// The issuer lookup runs outside the try below, so its OCSPClienteError reaches the caller
		// unchanged.
		if (emisor == null) {
			emisor = buscarEmisor(cert);
		}
		try {
			X509CertificateHolder ac = new JcaX509CertificateHolder(emisor);
			// The ID hashes the issuer's name and public key with SHA-1, together with the serial
			// number. The same object is compared later with the IDs in the response, so matching
			// depends on both sides using this hash.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					ac, cert.getSerialNumber());
			// The raw DER is kept and returned with the result, so the caller gets the responder's
			// answer byte for byte.
			der = enviar("application/ocsp-request", new OCSPReqBuilder().addRequest(id).build().getEncoded());
			OCSPResp resp = new OCSPResp(der);
			// A responder error status, such as tryLater or unauthorized, is not thrown: it
			// becomes code 3, with the status number in the text.
			if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
				return new RespuestaOCSP(3, mensaje("ocsp.error", resp.getStatus()), der);
			}
			BasicOCSPResp basica = (BasicOCSPResp) resp.getResponseObject();
			JcaContentVerifierProviderBuilder verificador = new JcaContentVerifierProviderBuilder();
			// First accepted signer: the issuer's own key.
			boolean firmada = basica.isSignatureValid(verificador.build(ac));
			// An embedded certificate is accepted as signer only if it has id-kp-OCSPSigning in
			// its extended key usage, is itself signed by the issuer, and has signed this
			// response. One such certificate is enough.
			for (X509CertificateHolder delegado : basica.getCerts()) {
				ExtendedKeyUsage uso = ExtendedKeyUsage.fromExtensions(delegado.getExtensions());
				// && binds tighter than ||, so once firmada is true the checks on the remaining
				// delegated certificates are skipped.
				firmada = firmada || uso != null && uso.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
						&& delegado.isSignatureValid(verificador.build(ac)) && basica.isSignatureValid(verificador.build(delegado));
			}
			if (!firmada) {
				throw new OCSPClienteError(mensaje("ocsp.firma"));
			}
			for (SingleResp respuesta : basica.getResponses()) {
				// Only the entry whose CertID equals the request's counts; entries about other
				// certificates are ignored.
				if (respuesta.getCertID().equals(id)) {
					Object estado = respuesta.getCertStatus();
					// CertificateStatus.GOOD is the null constant, so it is tested by identity.
					// RevokedStatus gives 1 and anything else, such as UnknownStatus, gives 2. The
					// code also picks the text key; for example, a revoked certificate uses
					// ocsp.estado1.
					int nro = estado == CertificateStatus.GOOD ? 0 : estado instanceof RevokedStatus ? 1 : 2;
					return new RespuestaOCSP(nro, mensaje("ocsp.estado" + nro), der);
				}
			}
		} catch (OCSPClienteError | OCSPProxyException e) {
			throw e;
		} catch (Exception e) {
			throw new OCSPClienteError(mensaje("ocsp.noValida", e.getMessage()), e);
		}
		// Reached when the response has no entry for this certificate; the serial number goes into
		// the text.
		throw new OCSPClienteError(mensaje("ocsp.noValida", cert.getSerialNumber()));
	}

	/**
	 * Certificado emisor de cert en la cadena del almacén de certificados configurado.
	 * @param cert Certificado cuyo emisor se busca.
	 * @throws OCSPClienteError Si no se puede abrir el almacén o el emisor no está.
	 */
	private static X509Certificate buscarEmisor(X509Certificate cert) throws OCSPClienteError {
		try {
			// The configuration is loaded on every lookup, to learn which certificate store and
			// which Mozilla profile path to open.
			Configuracion configuracion = new Configuracion();
			configuracion.cargarConfiguracion();
			KeyStore almacen = UtilidadFirmaElectronica.abrirAlmacen(configuracion.getAlmacenCertificados(),
					configuracion.getValor("rutaProfileMozilla"));
			// getCertificateAlias finds the entry that holds this exact certificate. If there is
			// none, the loop runs over an empty array and the method ends in the issuer-not-found
			// error.
			String alias = almacen.getCertificateAlias(cert);
			for (Certificate c : alias == null ? new Certificate[0] : almacen.getCertificateChain(alias)) {
				// The issuer is the chain member whose subject equals cert's issuer name.
				// cert.verify then checks that this key really signed cert; a failed check throws
				// and is reported as issuer not found.
				if (((X509Certificate) c).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					cert.verify(c.getPublicKey());
					return (X509Certificate) c;
				}
			}
		} catch (Exception e) {
			throw new OCSPClienteError(mensaje("ocsp.sinEmisor", cert.getIssuerX500Principal().getName()), e);
		}
		throw new OCSPClienteError(mensaje("ocsp.sinEmisor", cert.getIssuerX500Principal().getName()));
	}
}

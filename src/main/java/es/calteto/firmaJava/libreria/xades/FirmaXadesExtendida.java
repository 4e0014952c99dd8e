/*
 * Upgrades a signature that FirmaXadesBes has already made, adding UnsignedSignatureProperties
 * step by step and returning as soon as the requested format is reached. Each step reuses values
 * from the ones before it: the first time stamp, the OCSP response and the reference elements. The
 * proxy settings read at the start are shared by the time-stamp client and the OCSP client. Any
 * failure throws before FirmaXadesBes.sign writes the file, so a partly extended document is never
 * saved.
 */
package es.calteto.firmaJava.libreria.xades;

import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import es.calteto.firmaJava.ocsp.OCSPCliente;
import es.calteto.firmaJava.ocsp.RespuestaOCSP;
import es.calteto.firmaJava.ts.TSCliente;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignature;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.w3c.dom.Element;

import static es.calteto.firmaJava.libreria.xades.FirmaXadesBes.hijo;
import static es.calteto.firmaJava.libreria.xades.FirmaXadesBes.resumen;

/**
 * Formas de firma XAdES posteriores a BES: añade a la firma ya hecha sus UnsignedProperties
 * (T: sello de tiempo; C: referencias de certificados y de la respuesta OCSP; X: sello sobre
 * la firma y las referencias; XL: certificados y respuesta OCSP).
 */
public class FirmaXadesExtendida {
	/**
	 * Extiende la firma hasta el formato indicado.
	 * @param firma Elemento ds:Signature, ya firmado y dentro de su documento.
	 * @param cadena Cadena del certificado firmante, empezando por él.
	 * @param formato Formato de firma (XAdES-T, -C, -X o -XL).
	 * @param configuracion Servidores de sello de tiempo y OCSP, algoritmo del sello y proxy.
	 * @throws Exception Si falla el sello, la consulta OCSP o el certificado no es válido.
	 */
	public static void extender(Element firma, X509Certificate[] cadena, EnumFormatoFirma formato,
			Configuracion configuracion) throws Exception {
		// This reads the signature's Id, which is "Signature1" when called from FirmaXadesBes; all
		// the Ids added here derive from it.
		String id = firma.getAttribute("Id");
		boolean proxy = configuracion.comparar("isProxy");
		String host = proxy ? configuracion.getValor("proxyServerURL") : null;
		// The port is parsed even when no proxy is used. A missing or non-numeric value leaves it
		// at 8080.
		int puerto = 8080;
		try {
			puerto = Integer.parseInt(configuracion.getValor("proxyPortNumber"));
		} catch (NumberFormatException e) {
			// Como ClienteDeFirma: un puerto que no es número vale 8080.
		}
		// The user is passed only when both the proxy and proxy authentication are on.
		String usuario = proxy && configuracion.comparar("isProxyAuth") ? configuracion.getValor("proxyUser") : null;
		// The password is read whatever the proxy flags say.
		String clave = configuracion.getValor("proxyPass");
		TSCliente tsa = new TSCliente(configuracion.getValor("timeStampServerURL"), configuracion.getValor("timeStampHashAlg"),
				host, puerto, usuario, clave);

		// UnsignedProperties is added under the first QualifyingProperties, after the signed
		// properties that are already there.
		Element propiedades = hijo(hijo((Element) firma.getElementsByTagNameNS(FirmaXadesBes.XADES,
				"QualifyingProperties").item(0), "xades:UnsignedProperties", null), "xades:UnsignedSignatureProperties", null);
		Element valorFirma = (Element) firma.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
		// XAdES-T: the time stamp covers the canonical bytes of the ds:SignatureValue element.
		Element sello = sellar(propiedades, id + "-SignatureTimeStamp", "xades:SignatureTimeStamp", tsa,
				UtilidadesXML.canonicalizar(valorFirma));
		if (formato == EnumFormatoFirma.XAdES_T) {
			return;
		}

		// The signer is checked against the next certificate in the chain as its issuer. With a
		// one-element chain, the issuer is passed as null.
		RespuestaOCSP ocsp = new OCSPCliente(configuracion.getValor("OCSPserverURL"), host, puerto, usuario, clave)
				.validateCert(cadena[0], cadena.length > 1 ? cadena[1] : null);
		// Any non-zero result code aborts the extension with the responder's message.
		if (ocsp.getNroRespuesta() != 0) {
			throw new Exception(ocsp.getMensajeRespuesta());
		}
		byte[] respuesta = ocsp.getRespuestaCodificada();
		Element refsCerts = hijo(propiedades, "xades:CompleteCertificateRefs", null);
		refsCerts.setAttribute("Id", id + "-CertRefs");
		Element certRefs = hijo(refsCerts, "xades:CertRefs", null);
		// Index 0 is skipped because the signer is already in SigningCertificate, so a
		// one-certificate chain gives an empty CertRefs.
		for (int i = 1; i < cadena.length; i++) {
			FirmaXadesBes.anadirCert(certRefs, cadena[i]);
		}
		Element refsRevocacion = hijo(propiedades, "xades:CompleteRevocationRefs", null);
		refsRevocacion.setAttribute("Id", id + "-RevocationRefs");
		Element ocspRef = hijo(hijo(refsRevocacion, "xades:OCSPRefs", null), "xades:OCSPRef", null);
		Element identificador = hijo(ocspRef, "xades:OCSPIdentifier", null);
		// The encoded OCSPResp is parsed again to read the responder identity and the production
		// time.
		BasicOCSPResp basica = (BasicOCSPResp) new OCSPResp(respuesta).getResponseObject();
		ResponderID respondedor = basica.getResponderId().toASN1Primitive();
		X500Name nombre = respondedor.getName();
		// The responder is named by its X.500 name when it has one (ByName). Otherwise it is named
		// by the Base64 hash of its key (ByKey).
		hijo(hijo(identificador, "xades:ResponderID", null), nombre != null ? "xades:ByName" : "xades:ByKey",
				nombre != null ? new X500Principal(nombre.getEncoded()).getName()
						: Base64.getEncoder().encodeToString(respondedor.getKeyHash()));
		hijo(identificador, "xades:ProducedAt", basica.getProducedAt().toInstant().toString());
		// The digest covers the complete encoded OCSP response, the same bytes that XL embeds.
		resumen(hijo(ocspRef, "xades:DigestAlgAndValue", null), respuesta);
		if (formato == EnumFormatoFirma.XAdES_C) {
			return;
		}

		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		// XAdES-X: the order SignatureValue, SignatureTimeStamp, CertRefs, RevocationRefs is the
		// order the bytes are concatenated for the second time stamp, so changing it changes what
		// gets stamped.
		for (Element elemento : new Element[] {valorFirma, sello, refsCerts, refsRevocacion}) {
			datos.write(UtilidadesXML.canonicalizar(elemento));
		}
		sellar(propiedades, id + "-SigAndRefsTimeStamp", "xades:SigAndRefsTimeStamp", tsa, datos.toByteArray());
		if (formato == EnumFormatoFirma.XAdES_X) {
			return;
		}

		// XAdES-XL embeds the same certificates that CertRefs refers to, again from index 1.
		Element valores = hijo(propiedades, "xades:CertificateValues", null);
		for (int i = 1; i < cadena.length; i++) {
			hijo(valores, "xades:EncapsulatedX509Certificate",
					Base64.getEncoder().encodeToString(cadena[i].getEncoded()));
		}
		// The embedded OCSP value holds exactly the bytes digested in OCSPRef.
		hijo(hijo(hijo(propiedades, "xades:RevocationValues", null), "xades:OCSPValues", null),
				"xades:EncapsulatedOCSPValue", Base64.getEncoder().encodeToString(respuesta));
	}

	/**
	 * Añade un sello de tiempo XAdES (CanonicalizationMethod y EncapsulatedTimeStamp).
	 * @param padre Elemento al que se añade.
	 * @param id Atributo Id del sello.
	 * @param nombre Nombre cualificado del elemento del sello.
	 * @param tsa Cliente del servidor de sello de tiempo.
	 * @param datos Octetos canónicos sellados.
	 * @return El elemento del sello.
	 */
	private static Element sellar(Element padre, String id, String nombre, TSCliente tsa, byte[] datos) throws Exception {
		// The Id attribute is set but not registered as an ID attribute, unlike SignedProperties.
		Element sello = hijo(padre, nombre, null);
		sello.setAttribute("Id", id);
		// This declares inclusive C14N for the stamped octets, matching how the callers
		// canonicalize their data.
		hijo(sello, "ds:CanonicalizationMethod", null).setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
		// Whatever tsa.sellar returns for the data is stored as standard Base64.
		hijo(sello, "xades:EncapsulatedTimeStamp", Base64.getEncoder().encodeToString(tsa.sellar(datos)));
		return sello;
	}
}

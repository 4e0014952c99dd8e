/*
 * Signs a temporary XML file with XML-DSig and XAdES-BES, using the key of the chosen certificate,
 * and writes the result to disk. initSign must run before sign, because it fills the static fields
 * of ParametrosFirmaXML that sign reads: the ids of the nodes to sign and the target format. sign
 * reopens the store, builds one reference per node plus one to the SignedProperties, and places
 * ds:Signature as the last child of the document root. For any format beyond BES it then passes
 * that element to FirmaXadesExtendida before serializing. hijo, anadirCert and resumen are
 * package-level builders that FirmaXadesExtendida reuses.
 */
package es.calteto.firmaJava.libreria.xades;

import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import es.calteto.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XAdES-BES (XML-DSig envuelta en el &lt;documento&gt; del XML temporal) con la clave del
 * certificado elegido; las formas extendidas las añade FirmaXadesExtendida.
 */
public class FirmaXadesBes implements InterfazObjetoDeFirma {
	/** Espacio de nombres de XAdES 1.3.2. */
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	/** Id de la firma. */
	static final String ID = "Signature1";

	/** Almacén donde está la clave. */
	private final EnumAlmacenCertificados almacen;
	/** Certificado del firmante. */
	private final X509Certificate cert;
	/** Carpeta del perfil de Mozilla. */
	private final String rutaProfileMozilla;
	/** Configuración de la que se leen los parámetros. */
	private final Configuracion configuracion;

	/**
	 * Crea el objeto de firma.
	 * @param almacen Almacén donde está la clave.
	 * @param cert Certificado del firmante.
	 * @param rutaProfileMozilla Carpeta del perfil de Mozilla.
	 * @param configuracion Configuración de la firma.
	 */
	public FirmaXadesBes(EnumAlmacenCertificados almacen, X509Certificate cert, String rutaProfileMozilla,
			Configuracion configuracion) {
		this.almacen = almacen;
		this.cert = cert;
		this.rutaProfileMozilla = rutaProfileMozilla;
		this.configuracion = configuracion;
	}

	/**
	 * Lee de la configuración los nodos a firmar y el formato.
	 */
	public void initSign() {
		// The split does not trim, so "a, b" yields the ids "a" and " b".
		ParametrosFirmaXML.nodosAFirmar = configuracion.getValor("xmlNodeToSign").split(",");
		// These static fields are shared by every FirmaXadesBes instance in the process.
		ParametrosFirmaXML.formato = configuracion.getFormatoXades();
	}

	/**
	 * Firma el XML, lo extiende a la forma configurada y lo escribe en destino + nombreArchivo (UTF-8).
	 * @param xml XML temporal con los &lt;parts&gt;.
	 * @param destino Carpeta destino, terminada en separador.
	 * @param nombreArchivo Nombre del fichero firmado.
	 */
	public boolean sign(File xml, String destino, String nombreArchivo) throws Exception {
		// The store is opened again on every call, so a changed Mozilla path takes effect here.
		final KeyStore ks = UtilidadFirmaElectronica.abrirAlmacen(almacen, rutaProfileMozilla);
		final String alias = ks.getCertificateAlias(cert);
		// The chain may be null; that case is handled before extending.
		final Certificate[] cadena = ks.getCertificateChain(alias);
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		final Document doc = dbf.newDocumentBuilder().parse(xml);

		// The key is requested with a null password. Passing the root as the parent makes sign
		// append ds:Signature as its last child, which the extension step relies on.
		final DOMSignContext contexto = new DOMSignContext(ks.getKey(alias, null), doc.getDocumentElement());
		contexto.setDefaultNamespacePrefix("ds");
		if (EnumAlmacenCertificados.ALMACEN_MOZILLA.equals(almacen)) {
			// La clave de NSS sólo la usa su proveedor, que no está en la lista de Security.
			contexto.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", ks.getProvider());
		}
		// The references below are same-document "#id" fragments, which the context must be able
		// to resolve when sign runs.
		UtilidadesXML.registrarIds(doc, contexto);

		final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		final DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
		final List<Reference> referencias = new ArrayList<Reference>();
		// Each configured node gets one SHA-256 reference with no transforms.
		for (String id : ParametrosFirmaXML.nodosAFirmar) {
			referencias.add(fac.newReference("#" + id, sha256));
		}
		// The type URI marks this as the XAdES SignedProperties reference. Its fragment must equal
		// the Id set on sp below.
		referencias.add(fac.newReference("#" + ID + "-SignedProperties", sha256, null,
				"http://uri.etsi.org/01903#SignedProperties", null));

		// QualifyingProperties con SigningTime y SigningCertificate.
		final Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
		// The xades prefix is declared explicitly on qp, the root of the XAdES subtree.
		qp.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES);
		// Target points at the Id given to the signature in newXMLSignature.
		qp.setAttribute("Target", "#" + ID);
		final Element sp = hijo(qp, "xades:SignedProperties", null);
		sp.setAttribute("Id", ID + "-SignedProperties");
		// Registering Id as an ID attribute lets the signing code resolve
		// "#Signature1-SignedProperties" inside the Object being signed.
		sp.setIdAttribute("Id", true);
		final Element ssp = hijo(sp, "xades:SignedSignatureProperties", null);
		// The time is an ISO-8601 UTC instant with a trailing Z and whole seconds.
		hijo(ssp, "xades:SigningTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		anadirCert(hijo(ssp, "xades:SigningCertificate", null), cert);

		final KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The signature gets Id "Signature1" and its KeyInfo Id "Certificate1". qp sits in the
		// only ds:Object, and canonicalization is inclusive C14N without comments.
		fac.newXMLSignature(
				fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
						(C14NMethodParameterSpec) null), fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
						referencias),
				kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))), "Certificate1"),
				List.of(fac.newXMLObject(List.of(new DOMStructure(qp)), null, null, null)), ID,
				ID + "-SignatureValue").sign(contexto);

		if (ParametrosFirmaXML.formato != EnumFormatoFirma.XAdES_BES) {
			// sign appended ds:Signature last, so getLastChild is that element. Without a chain,
			// the signer certificate alone is passed, so index 0 is always the signer.
			FirmaXadesExtendida.extender((Element) doc.getDocumentElement().getLastChild(), cadena == null
					? new X509Certificate[] {cert} : Arrays.copyOf(cadena, cadena.length, X509Certificate[].class),
					ParametrosFirmaXML.formato, configuracion);
		}
		// destino is concatenated as-is, so it must end with a separator.
		try (OutputStream os = new FileOutputStream(destino + nombreArchivo)) {
			// The identity transformer writes the DOM unchanged, in its default UTF-8 encoding.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		}
		// The method always returns true; every failure surfaces as an exception instead.
		return true;
	}

	/**
	 * Añade un elemento hijo; el prefijo "ds:" da el espacio de XML-DSig y cualquier otro el de XAdES.
	 * @param padre Elemento padre.
	 * @param nombre Nombre con prefijo.
	 * @param texto Texto del elemento, o null.
	 * @return El elemento añadido.
	 */
	static Element hijo(Element padre, String nombre, String texto) {
		// The namespace is chosen only by prefix: "ds:X509IssuerName" goes to XML-DSig, while
		// "xades:Cert" or any other prefix goes to XAdES 1.3.2.
		final Element e = padre.getOwnerDocument().createElementNS(nombre.startsWith("ds:") ? XMLSignature.XMLNS
				: XADES, nombre);
		if (texto != null) {
			e.setTextContent(texto);
		}
		return (Element) padre.appendChild(e);
	}

	/**
	 * Añade &lt;xades:Cert&gt; (CertDigest SHA-256 e IssuerSerial) de un certificado.
	 * @param padre Elemento padre (SigningCertificate, CertRefs…).
	 * @param certificado Certificado referido.
	 */
	static void anadirCert(Element padre, X509Certificate certificado) throws Exception {
		final Element c = hijo(padre, "xades:Cert", null);
		// The digest covers the DER encoding of the whole certificate.
		resumen(hijo(c, "xades:CertDigest", null), certificado.getEncoded());
		final Element emisor = hijo(c, "xades:IssuerSerial", null);
		// The issuer is written in RFC 2253 form, and the serial number in decimal.
		hijo(emisor, "ds:X509IssuerName", certificado.getIssuerX500Principal().getName());
		hijo(emisor, "ds:X509SerialNumber", certificado.getSerialNumber().toString());
	}

	/**
	 * Añade ds:DigestMethod (SHA-256) y ds:DigestValue con el resumen de los datos.
	 * @param padre Elemento al que se añaden.
	 * @param datos Datos resumidos.
	 */
	static void resumen(Element padre, byte[] datos) throws Exception {
		hijo(padre, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA256);
		// The value is the standard Base64 of the SHA-256 digest of the given bytes.
		hijo(padre, "ds:DigestValue",
				Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(datos)));
	}
}

/*
 * Validates every signature in a file and writes a plain-text report into a read-only text area.
 * validarFichero reads the bytes, tries them as XML first and, if parsing fails, as CMS; each
 * ds:Signature or each CMS signer goes to validarXades or validarPkcs7, which fill a per-signature
 * detail buffer and return null when valid or a reason string. anadirFirma then appends the
 * numbered verdict and its detail to the report. An exception inside one signature becomes its
 * reason, so one bad signature does not stop the rest; a file with no signatures shows an error
 * dialog and returns false.
 */
package es.calteto.firmaJava.cliente;

import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import es.calteto.firmaJava.libreria.xades.UtilidadesXML;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Paso que valida un fichero firmado (XAdES en XML o PKCS#7) y muestra, por cada
 * firma, si es válida, su firmante, emisor, fecha, formato, sellos de tiempo y los
 * documentos firmados.
 */
public class ValidarFirma1 extends JPanel implements PasoAsistente, ConstantesCliente {

	/** Utilidad de logging. */
	private static Log logger = LogFactory.getLog(ValidarFirma1.class);

	/**
	 * Sellos de tiempo XAdES: el nombre del elemento del sello seguido de los elementos
	 * de la firma cuya forma canónica, concatenada, sella.
	 */
	private static final String[][] SELLOS = {
		{"SignatureTimeStamp", "SignatureValue"},
		{"SigAndRefsTimeStamp", "SignatureValue", "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs"}};

	/**
	 * Propiedades XAdES que marcan cada formato a partir de BES, en el orden de
	 * EnumFormatoFirma (T, C, X, XL, XL).
	 */
	private static final String[] MARCAS_FORMATO = {"SignatureTimeStamp", "CompleteCertificateRefs", "SigAndRefsTimeStamp", "CertificateValues", "RevocationValues"};

	/** Cliente de firma que contiene este panel. */
	private ClienteDeFirma cliente = null;

	/** Origen de la validación: true desde el menú, false al terminar una firma. */
	private boolean origen = false;

	/** Texto con el resultado de la validación. */
	private JTextArea jResultadoArea = new JTextArea();

	/**
	 * Crea el panel de resultado de la validación.
	 * @param cliente Cliente de firma que lo contiene.
	 * @param origen true si se llega desde el menú (permite elegir otro fichero).
	 */
	public ValidarFirma1(ClienteDeFirma cliente, boolean origen) {
		this.cliente = cliente;
		this.origen = origen;
		jResultadoArea.setEditable(false);
		jResultadoArea.setLineWrap(true);
		jResultadoArea.setWrapStyleWord(true);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		add(new JScrollPane(jResultadoArea), BorderLayout.CENTER);
	}

	/**
	 * Valida las firmas del fichero y muestra el resultado en el panel.
	 * @param fichero Fichero firmado (XML con firmas XAdES, o PKCS#7).
	 * @return false, tras un mensaje de error, si no se puede leer o no contiene firmas.
	 */
	public boolean validarFichero(File fichero) {
		byte[] datos;
		try {
			// The whole file is held in memory; it is parsed once as XML and, failing that, once
			// as CMS.
			datos = Files.readAllBytes(fichero.toPath());
		} catch (Exception e) {
			logger.error(e.toString());
			return error("cliente.valfirma1.text14", fichero);
		}
		// Report header: a localized label, a space and the file name, such as "<label>
		// firma.xml".
		StringBuilder resultado = new StringBuilder(I18n.getResource("cliente.valfirma1.text13")).append(' ').append(fichero.getName()).append('\n');
		int numFirmas = 0;
		Document documento = leerXml(datos);
		if (documento != null) {
			// Matches ds:Signature elements at any depth, in document order.
			NodeList firmas = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// numFirmas serves as the loop index and, after the loop, as the count of signatures
			// reported.
			for (; numFirmas < firmas.getLength(); numFirmas++) {
				StringBuilder detalle = new StringBuilder();
				String motivo;
				try {
					// Any exception, including one from parsing the certificate or SigningTime,
					// becomes this signature's reason; the detail buffer keeps whatever was
					// written before it.
					motivo = validarXades(documento, (Element) firmas.item(numFirmas), detalle);
				} catch (Exception e) {
					motivo = motivo(e);
				}
				anadirFirma(resultado, numFirmas + 1, motivo, detalle);
			}
		} else {
			try {
				// Throws when the bytes are not CMS; the outer catch only logs at debug level,
				// leaving numFirmas at 0 so the "no signatures" error follows.
				CMSSignedData cms = new CMSSignedData(datos);
				for (SignerInformation firmante : cms.getSignerInfos().getSigners()) {
					StringBuilder detalle = new StringBuilder();
					String motivo;
					try {
						motivo = validarPkcs7(cms, firmante, fichero, detalle);
					} catch (Exception e) {
						motivo = motivo(e);
					}
					// Pre-increment numbers signers from 1 and leaves numFirmas equal to the
					// count.
					anadirFirma(resultado, ++numFirmas, motivo, detalle);
				}
			} catch (Exception e) {
				logger.debug(e.getMessage());
			}
		}
		if (numFirmas == 0) {
			return error("cliente.valfirma1.text15", fichero);
		}
		jResultadoArea.setText(resultado.toString());
		// Moves the caret to the start so the scroll pane opens at the top of the report rather
		// than its end.
		jResultadoArea.setCaretPosition(0);
		// The back button label is passed only when the screen was opened from the menu; after a
		// signing it gets null.
		cliente.ponTextoBarra(I18n.getResource("cliente.valfirma1.text1"), I18n.getResource("cliente.valfirma1.text2"), origen ? I18n.getResource("cliente.valfirma1.text3") : null);
		return true;
	}

	/**
	 * Valida una firma XAdES: validación XML-DSig del núcleo, sellos de tiempo y datos.
	 * @param documento Documento que contiene la firma.
	 * @param firma Elemento ds:Signature.
	 * @param detalle Donde se escriben los datos de la firma.
	 * @return El motivo por el que no es válida, o null si lo es.
	 */
	private String validarXades(Document documento, Element firma, StringBuilder detalle) throws Exception {
		// The signer certificate is the first X509Certificate element under the signature in
		// document order; if there is none, decodificar throws naming the missing element.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(decodificar(firma, "X509Certificate")));
		// The signature is checked only against the public key of the certificate it carries.
		DOMValidateContext contexto = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), firma);
		// getElementById below only finds elements whose IDs are registered in the context, and
		// registrarIds is called on it before any lookup or validation.
		UtilidadesXML.registrarIds(documento, contexto);
		Element hora = elemento(firma, "SigningTime");
		int formato = 0;
		// Every marker found overwrites formato, so the highest-indexed marker present wins,
		// capped at the ordinal of XAdES_XL; with SignatureTimeStamp and CompleteCertificateRefs
		// present it ends at 2, and with none it stays 0.
		for (int i = 0; i < MARCAS_FORMATO.length; i++) {
			if (elemento(firma, MARCAS_FORMATO[i]) != null) {
				formato = Math.min(i + 1, EnumFormatoFirma.XAdES_XL.ordinal());
			}
		}
		// SigningTime is parsed as an xs:dateTime; a malformed value throws and becomes the
		// signature's reason before any cryptographic check.
		anadirDatos(detalle, cert, hora == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(hora.getTextContent().trim()).toGregorianCalendar().getTime(),
				EnumFormatoFirma.values()[formato].name().replace('_', '-'));

		String motivo = null;
		XMLSignature firmaXml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
		// validate covers the signature value and every reference; when it fails but the signature
		// value alone checks out, the fault lies in a reference, so motivo stays null and the loop
		// below names which one.
		if (!firmaXml.validate(contexto) && !firmaXml.getSignatureValue().validate(contexto)) {
			motivo = I18n.getResource("cliente.valfirma1.text16");
		}
		StringBuilder documentos = new StringBuilder();
		for (Object o : firmaXml.getSignedInfo().getReferences()) {
			Reference referencia = (Reference) o;
			String nombre = referencia.getURI();
			// Only "#id" URIs are looked up; a referenced part with a FileName attribute is listed
			// as a signed document, and its name replaces the URI in any failure message.
			Element parte = nombre != null && nombre.startsWith("#") ? contexto.getElementById(nombre.substring(1)) : null;
			if (parte != null && parte.hasAttribute("FileName")) {
				nombre = parte.getAttribute("FileName");
				documentos.append(documentos.length() > 0 ? ", " : "").append(nombre);
			}
			// Only the first failing reference is reported, and none if the core check already set
			// a reason.
			if (motivo == null && !referencia.validate(contexto)) {
				motivo = I18n.getResource("cliente.valfirma1.text17") + " " + nombre;
			}
		}
		// Each timestamp present is checked twice: the token's signature against the certificate
		// the token carries, then its message imprint against a digest of the concatenated
		// canonical forms of the listed elements present; a SigAndRefsTimeStamp in a signature
		// without CompleteRevocationRefs covers SignatureValue, SignatureTimeStamp and
		// CompleteCertificateRefs only.
		for (String[] sello : SELLOS) {
			Element elementoSello = elemento(firma, sello[0]);
			if (elementoSello == null) {
				continue;
			}
			String fallo = null;
			Date horaSello = null;
			try {
				TimeStampToken token = new TimeStampToken(new CMSSignedData(decodificar(elementoSello, "EncapsulatedTimeStamp")));
				// The generation time is read before validation, so the report shows it even when
				// the token fails.
				horaSello = token.getTimeStampInfo().getGenTime();
				token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certificado(token.getCertificates(), token.getSID())));
				ByteArrayOutputStream sellado = new ByteArrayOutputStream();
				for (int i = 1; i < sello.length; i++) {
					Element e = elemento(firma, sello[i]);
					if (e != null) {
						sellado.write(UtilidadesXML.canonicalizar(e));
					}
				}
				// The digest uses the algorithm the token names, by OID, for its imprint.
				byte[] huella = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId()).digest(sellado.toByteArray());
				if (!Arrays.equals(huella, token.getTimeStampInfo().getMessageImprintDigest())) {
					fallo = I18n.getResource("cliente.valfirma1.text18");
				}
			} catch (Exception e) {
				fallo = motivo(e);
			}
			anadirLinea(detalle, "cliente.valfirma1.text11", fecha(horaSello) + " - " + (fallo == null ? I18n.getResource("cliente.valfirma1.text21") : I18n.getResource("cliente.valfirma1.text22") + ": " + fallo));
			// A timestamp failure becomes the reason only when the core signature and references
			// passed, yet every timestamp still gets its own line.
			motivo = motivo == null ? fallo : motivo;
		}
		// The documents line is written even when no reference carried a FileName, leaving it
		// empty after the label.
		anadirLinea(detalle, "cliente.valfirma1.text12", documentos.toString());
		return motivo;
	}

	/**
	 * Valida un firmante de un PKCS#7 con el certificado que lleva el propio fichero.
	 * @param cms Firma PKCS#7 (CMS) con los datos firmados.
	 * @param firmante Firmante a validar.
	 * @param fichero Fichero .p7s, cuyo nombre se muestra como documento firmado.
	 * @param detalle Donde se escriben los datos de la firma.
	 * @return El motivo por el que no es válida, o null si lo es.
	 */
	private String validarPkcs7(CMSSignedData cms, SignerInformation firmante, File fichero, StringBuilder detalle) throws Exception {
		// The certificate must be in the file's own certificate set; otherwise certificado throws
		// and the exception becomes the reason.
		X509Certificate cert = certificado(cms.getCertificates(), firmante.getSID());
		// Signed attributes are optional, and so is signingTime among them; either missing shows
		// the date as "-".
		Attribute hora = firmante.getSignedAttributes() == null ? null : firmante.getSignedAttributes().get(CMSAttributes.signingTime);
		anadirDatos(detalle, cert, hora == null ? null : Time.getInstance(hora.getAttrValues().getObjectAt(0)).getDate(), "PKCS#7");
		anadirLinea(detalle, "cliente.valfirma1.text12", fichero.getName());
		try {
			// verify returns false for a bad signature value and throws
			// CMSSignerDigestMismatchException when the content digest differs; other exceptions
			// reach the caller and become the reason.
			return firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? null : I18n.getResource("cliente.valfirma1.text16");
		} catch (CMSSignerDigestMismatchException e) {
			return I18n.getResource("cliente.valfirma1.text17") + " " + fichero.getName();
		}
	}

	/**
	 * Lee el fichero como XML.
	 * @param datos Contenido del fichero.
	 * @return El documento, o null si no es XML.
	 */
	private static Document leerXml(byte[] datos) {
		try {
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for the getElementsByTagNameNS lookups by
			// XMLSignature.XMLNS and by "*".
			fabrica.setNamespaceAware(true);
			DocumentBuilder lector = fabrica.newDocumentBuilder();
			// Sin este manejador el analizador escribe sus errores en la consola.
			lector.setErrorHandler(new DefaultHandler());
			// Any failure, non-XML input included, returns null so the caller tries CMS next.
			return lector.parse(new ByteArrayInputStream(datos));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Certificado del firmante que lleva la propia firma.
	 * @param almacen Certificados de la firma.
	 * @param id Identificador del firmante.
	 * @return El certificado.
	 * @throws Exception Si la firma no lo contiene.
	 */
	private static X509Certificate certificado(Store<X509CertificateHolder> almacen, SignerId id) throws Exception {
		// Returns the first certificate matching the signer identifier; later matches are ignored.
		for (Object c : almacen.getMatches(id)) {
			return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) c);
		}
		throw new Exception(I18n.getResource("cliente.valfirma1.text19"));
	}

	/**
	 * Primer descendiente con ese nombre local, de cualquier espacio de nombres.
	 * @param padre Elemento en el que se busca.
	 * @param nombre Nombre local.
	 * @return El elemento, o null si no hay.
	 */
	private static Element elemento(Element padre, String nombre) {
		// item(0) is null when no descendant matches; the search covers all depths in document
		// order.
		return (Element) padre.getElementsByTagNameNS("*", nombre).item(0);
	}

	/**
	 * Decodifica el Base64 del primer descendiente con ese nombre.
	 * @param padre Elemento en el que se busca.
	 * @param nombre Nombre local.
	 * @return Los octetos.
	 * @throws Exception Si no existe el elemento (el mensaje dice cuál falta).
	 */
	private static byte[] decodificar(Element padre, String nombre) throws Exception {
		Element e = elemento(padre, nombre);
		if (e == null) {
			throw new Exception(I18n.getResource("cliente.valfirma1.text20") + " " + nombre);
		}
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
		// which Base64 text inside XML often contains.
		return Base64.getMimeDecoder().decode(e.getTextContent());
	}

	/**
	 * Escribe firmante, emisor, fecha de firma y formato.
	 * @param detalle Donde se escribe.
	 * @param cert Certificado del firmante.
	 * @param hora Fecha de la firma, o null.
	 * @param formato Nombre del formato.
	 */
	private static void anadirDatos(StringBuilder detalle, X509Certificate cert, Date hora, String formato) {
		anadirLinea(detalle, "cliente.valfirma1.text7", cert.getSubjectX500Principal().toString());
		anadirLinea(detalle, "cliente.valfirma1.text8", cert.getIssuerX500Principal().toString());
		anadirLinea(detalle, "cliente.valfirma1.text9", fecha(hora));
		anadirLinea(detalle, "cliente.valfirma1.text10", formato);
	}

	/**
	 * Escribe una línea sangrada con su etiqueta.
	 * @param detalle Donde se escribe.
	 * @param clave Clave i18n de la etiqueta.
	 * @param valor Valor.
	 */
	private static void anadirLinea(StringBuilder detalle, String clave, String valor) {
		detalle.append("    ").append(I18n.getResource(clave)).append(' ').append(valor).append('\n');
	}

	/**
	 * Escribe el resultado de una firma: su número, si es válida (o por qué no) y sus datos.
	 * @param resultado Donde se escribe.
	 * @param num Número de la firma.
	 * @param motivo Motivo por el que no es válida, o null.
	 * @param detalle Datos de la firma.
	 */
	private static void anadirFirma(StringBuilder resultado, int num, String motivo, StringBuilder detalle) {
		resultado.append('\n').append(I18n.getResource("cliente.valfirma1.text4")).append(' ').append(num).append(": ")
				.append(motivo == null ? I18n.getResource("cliente.valfirma1.text5") : I18n.getResource("cliente.valfirma1.text6") + " - " + motivo)
				.append('\n').append(detalle);
	}

	/**
	 * Fecha en el formato del idioma del cliente.
	 * @param hora Fecha, o null.
	 * @return La fecha, o "-" si es null.
	 */
	private static String fecha(Date hora) {
		// MEDIUM date style with LONG time style, both in the client's locale.
		return hora == null ? "-" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, I18n.getLocale()).format(hora);
	}

	/**
	 * Texto de una excepción para el usuario.
	 * @param e Excepción.
	 * @return Su mensaje, o su clase si no lo tiene.
	 */
	private static String motivo(Exception e) {
		logger.debug(e.getMessage(), e);
		// Falls back to toString, which includes the exception class name, when there is no
		// message.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/**
	 * Muestra un mensaje de error sobre el fichero.
	 * @param clave Clave i18n del mensaje.
	 * @param fichero Fichero validado.
	 * @return false.
	 */
	private boolean error(String clave, File fichero) {
		// The dialog text is the localized message, a space and the file name.
		JOptionPane.showMessageDialog(cliente, I18n.getResource(clave) + " " + fichero.getName(), I18n.getResource("cliente.valfirma1.text44"), JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Vuelve al menú principal.
	 */
	public void siguientePaso() {
		cliente.inicializa();
	}

	/**
	 * Vuelve a pedir un fichero a validar (sólo desde el menú).
	 */
	public void anteriorPaso() {
		cliente.inicializa();
		// The client is reset first and then validation starts again, with null passed as the
		// file.
		cliente.comienzaValidaFirma(null);
	}

	/**
	 * No hay campos que comprobar.
	 * @return true.
	 */
	public boolean validarCampos() {
		return true;
	}
}

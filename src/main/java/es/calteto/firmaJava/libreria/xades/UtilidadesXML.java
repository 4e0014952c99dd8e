/*
 * Provides two DOM helpers shared by signing and validation. canonicalizar returns the exact bytes
 * that a same-document "#Id" reference would digest for one element. registrarIds marks every Id
 * attribute of a document as an XML ID on a signing or validation context, so that such references
 * can be resolved. canonicalizar builds its own context and registers only its one element, so it
 * does not depend on registrarIds having run.
 */
package es.calteto.firmaJava.libreria.xades;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilidades XML de la firma XAdES compartidas por la firma y su validación.
 */
public class UtilidadesXML {
	/**
	 * Forma canónica (C14N inclusiva 1.0) de un elemento con atributo Id, tal como la
	 * calcula XML-DSig para una referencia "#Id".
	 * @param elemento Elemento a canonicalizar; debe tener atributo Id.
	 * @return Los octetos canónicos.
	 * @throws Exception Si no se puede transformar.
	 */
	public static byte[] canonicalizar(final Element elemento) throws Exception {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DOMValidateContext contexto = new DOMValidateContext(
				KeySelector.singletonKeySelector(new SecretKeySpec(new byte[1], "HMAC")), elemento);
		// Registering Id as an ID attribute lets the dereferencer resolve "#value" to this
		// element; without it the lookup by Id has nothing to match.
		contexto.setIdAttributeNS(elemento, null, "Id");
		// El desreferenciador pide el atributo URI que contiene la referencia.
		final Attr uri = elemento.getOwnerDocument().createAttributeNS(null, "URI");
		// For an element with Id="p1" the reference URI becomes "#p1".
		uri.setValue("#" + elemento.getAttribute("Id"));
		DOMURIReference referencia = new DOMURIReference() {
			public String getURI() {
				return uri.getValue();
			}

			public String getType() {
				return null;
			}

			public Node getHere() {
				return uri;
			}
		};
		// The same-document reference is resolved through the context registered above, which
		// yields the element's subtree as a node set.
		Data datos = fac.getURIDereferencer().dereference(referencia, contexto);
		// Inclusive C14N 1.0 without comments and with no parameters; given the node set, it
		// produces an octet stream, which is what the cast below relies on.
		Transform c14n = fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
		return ((OctetStreamData) c14n.transform(datos, contexto)).getOctetStream().readAllBytes();
	}

	/**
	 * Registra como ID en el contexto los atributos Id de todos los elementos del documento
	 * (los &lt;parts&gt;, SignedProperties...), para que las referencias "#Id" los encuentren.
	 * @param documento Documento firmado o por firmar.
	 * @param contexto Contexto de firma o de validación.
	 */
	public static void registrarIds(Document documento, DOMCryptoContext contexto) {
		// Wildcard lookup returns every element in document order, the root included, so Ids at
		// any depth are registered.
		final NodeList elementos = documento.getElementsByTagName("*");
		for (int i = 0; i < elementos.getLength(); i++) {
			final Element e = (Element) elementos.item(i);
			// Only elements with an Id attribute in no namespace are registered; all others are
			// left alone.
			if (e.hasAttribute("Id")) {
				contexto.setIdAttributeNS(e, null, "Id");
			}
		}
	}
}

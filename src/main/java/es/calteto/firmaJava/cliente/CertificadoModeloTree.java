/*
 * Builds a one-level tree under the given root with eight labelled nodes, one per certificate
 * field, each reading as a localized label, ": " and the value.
 */
package es.calteto.firmaJava.cliente;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Modelo del árbol de detalles de un certificado: un nodo por campo bajo la raíz.
 */
public class CertificadoModeloTree extends DefaultTreeModel {
	/**
	 * Crea el árbol con versión, número de serie, titular, emisor, validez, usos de la clave y
	 * algoritmo de firma del certificado.
	 * @param raiz Nodo raíz.
	 * @param cert Certificado mostrado.
	 */
	public CertificadoModeloTree(DefaultMutableTreeNode raiz, X509Certificate cert) {
		super(raiz);
		final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		final String[] nombresUsos = I18n.getResource("cliente.certree.usos").split(",");
		// getKeyUsage returns null when the certificate has no KeyUsage extension; the empty array
		// then leaves the usage text empty.
		final boolean[] ku = cert.getKeyUsage() == null ? new boolean[0] : cert.getKeyUsage();
		final StringBuilder usos = new StringBuilder();
		// Bit i is named by entry i of the comma-separated resource, and bits beyond the shorter
		// of the two are dropped; with bits 0 and 2 set the text is name 0, ", ", name 2.
		for (int i = 0; i < ku.length && i < nombresUsos.length; i++) {
			if (ku[i]) {
				usos.append(usos.length() > 0 ? ", " : "").append(nombresUsos[i]);
			}
		}
		// Position i pairs with resource key text(i+1); the serial is printed in hex, so 255 shows
		// as "ff".
		final Object[] valores = {"V" + cert.getVersion(), cert.getSerialNumber().toString(16),
				cert.getSubjectX500Principal(), cert.getIssuerX500Principal(), formato.format(cert.getNotBefore()),
				formato.format(cert.getNotAfter()), usos, cert.getSigAlgName()};
		for (int i = 0; i < valores.length; i++) {
			raiz.add(new DefaultMutableTreeNode(I18n.getResource("cliente.certree.text" + (i + 1)) + ": " + valores[i]));
		}
	}
}

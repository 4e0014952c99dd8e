package es.calteto.firmaJava.cliente;
import java.security.cert.X509Certificate;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
public class CertificadoModeloTree extends DefaultTreeModel {
	public CertificadoModeloTree(DefaultMutableTreeNode raiz, X509Certificate cert) { super(raiz); throw new UnsupportedOperationException("pendiente"); }
}

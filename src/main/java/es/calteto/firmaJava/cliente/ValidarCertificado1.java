/*
 * Lets the user pick a certificate from the configured store and check it. The constructor loads
 * the store's certificates into listaCertificados, which backs both the table model and the detail
 * tree, selects the first row and sets the step bar; a load failure or an empty list is shown,
 * sends the client back with inicializa and is rethrown. siguientePaso then checks the selected
 * certificate's dates locally and, only if they pass, asks the OCSP server using the proxy
 * settings kept in the client, showing each outcome in a dialog without leaving the screen.
 */
package es.calteto.firmaJava.cliente;

import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;
import es.calteto.firmaJava.ocsp.OCSPCliente;
import es.calteto.firmaJava.ocsp.OCSPClienteError;
import es.calteto.firmaJava.ocsp.OCSPProxyException;
import es.calteto.firmaJava.ocsp.RespuestaOCSP;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pantalla de validación de certificados: muestra los certificados del almacén configurado y
 * comprueba las fechas y el estado OCSP del elegido. La pantalla se queda para validar otro.
 */
public class ValidarCertificado1 extends JPanel implements PasoAsistente, ConstantesCliente {

	/** Logger de la clase. */
	static Log logger = LogFactory.getLog(ValidarCertificado1.class);

	/** Texto de la barra de pasos. */
	private static final String CLIENTE_VALCERT1_TEXT1 = "cliente.valcert1.text1";
	/** Título del error OCSP. */
	private static final String CLIENTE_VALCERT1_TEXT2 = "cliente.valcert1.text2";
	/** Botón Validar. */
	private static final String CLIENTE_VALCERT1_TEXT3 = "cliente.valcert1.text3";
	/** Error del cliente OCSP; también título del error de proxy. */
	private static final String CLIENTE_VALCERT1_TEXT4 = "cliente.valcert1.text4";
	/** Botón Anterior. */
	private static final String CLIENTE_VALCERT1_TEXT5 = "cliente.valcert1.text5";
	/** Título del panel de certificados. */
	private static final String CLIENTE_VALCERT1_TEXT6 = "cliente.valcert1.text6";
	/** Raíz del árbol de datos del certificado. */
	private static final String CLIENTE_VALCERT1_TEXT7 = "cliente.valcert1.text7";
	/** Certificado válido. */
	private static final String CLIENTE_VALCERT1_TEXT8 = "cliente.valcert1.text8";
	/** Certificado revocado. */
	private static final String CLIENTE_VALCERT1_TEXT9 = "cliente.valcert1.text9";
	/** Título de los mensajes de la pantalla. */
	private static final String CLIENTE_VALCERT1_TEXT10 = "cliente.valcert1.text10";
	/** El almacén no tiene certificados. */
	private static final String CLIENTE_VALCERT1_TEXT11 = "cliente.valcert1.text11";
	/** No se ha elegido certificado. */
	private static final String CLIENTE_VALCERT1_TEXT12 = "cliente.valcert1.text12";
	/** Certificado caducado. */
	private static final String CLIENTE_VALCERT1_TEXT23 = "cliente.valcert1.text23";
	/** Certificado aún no válido. */
	private static final String CLIENTE_VALCERT1_TEXT24 = "cliente.valcert1.text24";
	/** Error del proxy. */
	private static final String CLIENTE_VALCERT1_TEXT25 = "cliente.valcert1.text25";
	/** Formato de las fechas de validez, el de FirmarAsistente2. */
	private static final String STR_DATE_FORMAT = "dd/MM/yyyy H:mm:ss.SSS";

	/** Aplicación cliente a la que pertenece la pantalla. */
	private final ClienteDeFirma cliente;
	/** Certificados mostrados, en el orden de las filas de la tabla. */
	private Vector listaCertificados = null;
	/** Tabla de certificados. */
	private final JTable jTablaCertificados = new JTable();
	/** Datos del certificado elegido. */
	private final JTree jTreeDatosCertificados = new JTree();

	/**
	 * Crea la pantalla, se pone como paso actual del cliente y carga los certificados.
	 * @param cliente Instancia del cliente de firma electrónica.
	 * @throws Exception Si no se pueden cargar los certificados o no hay ninguno (ya avisado y de vuelta al menú).
	 */
	public ValidarCertificado1(ClienteDeFirma cliente) throws Exception {
		this.cliente = cliente;
		cliente.pasoActual = this;
		setOpaque(true);
		// The selection listener is attached here, before any rows exist; muestraCertificado
		// ignores the -1 that an empty selection reports.
		initComponents();
		try {
			final EnumAlmacenCertificados almacen = cliente.configuracion.getAlmacenCertificados();
			// "My" es el almacén personal de Windows; para Mozilla se pasa la ruta del perfil.
			listaCertificados = UtilidadFirmaElectronica.filtraDNIe(UtilidadFirmaElectronica.getSignatureInstance(almacen)
					.getAllCertificates(EnumAlmacenCertificados.ALMACEN_EXPLORER.equals(almacen) ? "My"
							: cliente.configuracion.getValor("rutaProfileMozilla")));
			// Throwing inside the try sends an empty store through the same catch as a load
			// failure: logged, shown with its message, client reset, exception rethrown.
			if (listaCertificados.isEmpty()) {
				throw new Exception(I18n.getResource(CLIENTE_VALCERT1_TEXT11));
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(this, ex.getMessage(), I18n.getResource(CLIENTE_VALCERT1_TEXT10),
					JOptionPane.ERROR_MESSAGE);
			cliente.inicializa();
			// Rethrowing stops construction, so the caller never gets a panel whose list is null
			// or empty, which the row selection below would need to index.
			throw ex;
		}
		// Las mismas columnas que en FirmarAsistente2.
		final String[] columnas = new String[4];
		// Titles come from keys cliente.firasist2.text1 to text4, in the column order
		// CertificadoModeloTabla serves: subject, issuer, start and end of validity.
		for (int i = 0; i < columnas.length; i++) {
			columnas[i] = I18n.getResource("cliente.firasist2.text" + (i + 1));
		}
		jTablaCertificados.setModel(new CertificadoModeloTabla(columnas, listaCertificados));
		jTablaCertificados.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// La primera fila queda elegida y el árbol sigue a la fila elegida.
		jTablaCertificados.setRowSelectionInterval(0, 0);
		muestraCertificado();
		cliente.ponTextoBarra(I18n.getResource(CLIENTE_VALCERT1_TEXT1), I18n.getResource(CLIENTE_VALCERT1_TEXT3),
				I18n.getResource(CLIENTE_VALCERT1_TEXT5));
	}

	/**
	 * Coloca la tabla de certificados y, debajo, el árbol de datos del elegido.
	 */
	private void initComponents() {
		jTablaCertificados.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Runs on every selection change, with no check for an adjusting selection, so the tree
		// always follows the selected row.
		jTablaCertificados.getSelectionModel().addListSelectionListener(e -> muestraCertificado());
		final JPanel jCertificadosPanel = new JPanel(new GridLayout(2, 1, 0, 10));
		jCertificadosPanel.setBorder(BorderFactory.createTitledBorder(I18n.getResource(CLIENTE_VALCERT1_TEXT6)));
		jCertificadosPanel.add(new JScrollPane(jTablaCertificados));
		jCertificadosPanel.add(new JScrollPane(jTreeDatosCertificados));
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
		add(jCertificadosPanel);
	}

	/**
	 * Muestra en el árbol los datos del certificado elegido.
	 */
	private void muestraCertificado() {
		final int fila = jTablaCertificados.getSelectedRow();
		// With no row selected the tree keeps the last certificate shown.
		if (fila >= 0) {
			jTreeDatosCertificados.setModel(new CertificadoModeloTree(new DefaultMutableTreeNode(
					I18n.getResource(CLIENTE_VALCERT1_TEXT7)), (X509Certificate) listaCertificados.get(fila)));
		}
	}

	/**
	 * Valida el certificado elegido: fechas de validez y estado OCSP. Muestra el resultado y
	 * deja la pantalla como está.
	 */
	public void siguientePaso() {
		if (!validarCampos()) {
			return;
		}
		// validarCampos has just ensured a row is selected, and rows map one-to-one onto
		// listaCertificados.
		final X509Certificate cert = (X509Certificate) listaCertificados.get(jTablaCertificados.getSelectedRow());
		final SimpleDateFormat formato = new SimpleDateFormat(STR_DATE_FORMAT);
		try {
			// Date checks come first and return early, so an expired or not-yet-valid certificate
			// never reaches the OCSP server; the dialog text is the localized message followed
			// directly by the offending bound in STR_DATE_FORMAT, with no separator added.
			cert.checkValidity(new Date());
		} catch (CertificateExpiredException ex) {
			JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_VALCERT1_TEXT23) + formato.format(cert.getNotAfter()),
					I18n.getResource(CLIENTE_VALCERT1_TEXT23), JOptionPane.ERROR_MESSAGE);
			return;
		} catch (CertificateNotYetValidException ex) {
			JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_VALCERT1_TEXT24) + formato.format(cert.getNotBefore()),
					I18n.getResource(CLIENTE_VALCERT1_TEXT24), JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			// Proxy y autenticación como en FirmarAsistente3.comprobarCertificado.
			final OCSPCliente ocspCliente;
			// Three cases: direct connection, proxy with credentials, and proxy without them (null
			// user and password).
			if (!cliente.isProxy) {
				ocspCliente = new OCSPCliente(cliente.ocspServer);
			} else if (cliente.isProxyAuth) {
				// The password is asked on every validation, pre-filled with the stored one, and
				// the answer replaces it both in the client and in the configuration.
				cliente.proxyPass = ValidaProxyAuth.valida(cliente, cliente.proxyUser, cliente.proxyPass);
				// setValor only changes the in-memory properties; the value reaches the user's
				// file only when guardarConfiguracion is called.
				cliente.configuracion.setValor("proxyPass", cliente.proxyPass);
				ocspCliente = new OCSPCliente(cliente.ocspServer, cliente.proxyServer, cliente.proxyPort, cliente.proxyUser, cliente.proxyPass);
			} else {
				ocspCliente = new OCSPCliente(cliente.ocspServer, cliente.proxyServer, cliente.proxyPort, null, null);
			}
			final RespuestaOCSP respuesta = ocspCliente.validateCert(cert);
			// 0 válido, 1 revocado; cualquier otra respuesta trae su propio mensaje.
			String mensaje = respuesta.getMensajeRespuesta();
			int tipo = JOptionPane.WARNING_MESSAGE;
			// Number 0 shows the localized "valid" text as information, 1 the "revoked" text as an
			// error, and any other number, say 2, keeps the server's own message as a warning.
			if (respuesta.getNroRespuesta() == 0) {
				mensaje = I18n.getResource(CLIENTE_VALCERT1_TEXT8);
				tipo = JOptionPane.INFORMATION_MESSAGE;
			} else if (respuesta.getNroRespuesta() == 1) {
				mensaje = I18n.getResource(CLIENTE_VALCERT1_TEXT9);
				tipo = JOptionPane.ERROR_MESSAGE;
			}
			JOptionPane.showMessageDialog(this, mensaje, I18n.getResource(CLIENTE_VALCERT1_TEXT10), tipo);
		} catch (OCSPClienteError ex) {
			JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_VALCERT1_TEXT4) + "\n" + ex.getMessage(),
					I18n.getResource(CLIENTE_VALCERT1_TEXT2), JOptionPane.WARNING_MESSAGE);
		} catch (OCSPProxyException ex) {
			logger.error(ex.getMessage());
			JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_VALCERT1_TEXT25) + " " + ex.getMessage(),
					I18n.getResource(CLIENTE_VALCERT1_TEXT4), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Vuelve al menú principal.
	 */
	public void anteriorPaso() {
		cliente.inicializa();
	}

	/**
	 * Comprueba que hay un certificado elegido.
	 * @return True si lo hay.
	 */
	public boolean validarCampos() {
		// getSelectedRow returns -1 when nothing is selected, which SINGLE_SELECTION still allows
		// once the selection is cleared.
		if (jTablaCertificados.getSelectedRow() < 0) {
			JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_VALCERT1_TEXT12),
					I18n.getResource(CLIENTE_VALCERT1_TEXT10), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
}

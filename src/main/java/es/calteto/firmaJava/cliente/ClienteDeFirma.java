/*
 * A Swing main window that lets the user sign documents, validate signatures and validate
 * certificates, and edit the settings those tasks use. The constructor reads options from a
 * Configuracion object into fields, builds the widgets in initComponents and then adjusts them in
 * initProperties; that order matters because initProperties touches widgets created in
 * initComponents. The content pane has no layout manager, and the task methods swap its children:
 * the side banner and button column for the start menu, or the top banner plus the current wizard
 * step held in pasoActual, which the bottom toolbar moves back and forward. Settings are edited
 * either in an embedded panel or in a modal dialog showing one section, and the shared accept
 * handler validates the input, copies it into the fields and into Configuracion, and saves it.
 * Menu handlers call inicializa first, so any visible step or panel is removed before a new task
 * starts.
 */
package es.calteto.firmaJava.cliente;

import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.configuracion.EnumFormatoFirma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jdic.desktop.Desktop;

/**
 * Aplicación que permite al usuario firmar documentos electrónicos,
 * validar firmas y validar certificados
 */
public class ClienteDeFirma extends JFrame 
							implements ConstantesCliente {
	/**
	 * Shared logger for this class; several messages are built from I18n resources, so their
	 * logged text follows the locale chosen in the constructor.
	 */
	static Log logger = LogFactory.getLog(ClienteDeFirma.class);
	/**
	 * Help document opened by the help menu item through Desktop.open; it is a relative path, so
	 * java.io.File resolves it against the process working directory.
	 */
	private static final String fichAyuda = "ayuda.pdf";
	/**
	 * Page opened by the profile help button in the certificate store section; it is also resolved
	 * relative to the working directory.
	 */
	private static final String fichAyudaPerfil = "mozilla.html";
	
	/** Paso actual del asistente */
	protected PasoAsistente pasoActual = null;
	/** Listado de ficheros a firmar seleccionados por el usuario */
	protected ArrayList listaFicheros = null;
	/** Indica si se debe validar el certificado a través de OCSP. Opción de configuración */
	protected boolean isOCSP = false;
	/** Indica si se debe añadir una marca de tiempo al fichero firmado. Opción de configuración */
	protected boolean isTSA = false;
	/** URL del servidor OCSP. Opción de configuración */
	protected String ocspServer = "";
	/** URL del servidor de sello de tiempo. Opción de configuración */
	protected String tsaServer = "";
	/** Algoritmo de hash usado para generar el sello de tiempo. Opción de configuración */
    protected String algoritmoSelloTiempo = "";
    
    /** Certificado en el que se basara la firma a realizar */
	protected X509Certificate cert = null;
	/** Configuración general de la aplicación */
	protected Configuracion configuracion = new Configuracion();
	/** Indica si se va realizar la conexión a la red externa a través de proxy. Opción de configuración */
	protected boolean isProxy = false;
	/** URL del servidor Proxy. Opción de configuración */
	protected String proxyServer = "";
	/** Puerto del servidor Proxy. Opción de configuración */
	protected int proxyPort = 0;
	/** Indica si se  debe realizar la conexión con autenticación a la red externa a través de proxy. Opción de configuración */
	protected boolean isProxyAuth = false;
	/** Nombre de usuario para la autenticación a la red externa a través de proxy. Opción de configuración */
	protected String proxyUser = "";
	/** Contraseña de usuario para la autenticación a la red externa a través de proxy. Opción de configuración */
	protected String proxyPass = "";
	/** Indica si se debe generar firmas PKCS#7 (o CMS). Opción de configuración */
	protected boolean firmaPkcs7 = false;
	
	// Perfil de Mozilla que se utilizará para leer los certificados (y claves) de su BBDD
	/** Indica si espera un perfil de Mozilla para firmar. */
	private boolean isMozilla = false;
	/** Ruta del perfil donde están los certificados. */
	private String rutaProfileMozilla = null;
	
	/** Indica si se genera firmas PKCS7 en vez de XADES */
	private boolean isPKCS7 = false;
	// Tipo de firma xades-¿?. XAdES-BES mínimo.
	private EnumFormatoFirma tipoFirmaXades = EnumFormatoFirma.XAdES_BES;

    /** Creates new form ClienteDeFirma */
    public ClienteDeFirma() {
    		// Cargamos y establecemos el idioma en primer lugar.
        configuracion.cargarConfiguracion();
        // The configuration must already be loaded, and it must hold a locale value because
        // toUpperCase is called on it. The same code serves as language and, upper-cased, as
        // country: for example 'es' gives language 'es' and country 'ES'.
        String locale = configuracion.getValor("locale");
        I18n.setLocale(locale, locale.toUpperCase());
        // The OCSP and time-stamp packages keep their own I18n classes, so each is set separately
        // to the same locale as the client's I18n.
        es.calteto.firmaJava.ocsp.I18n.setLocaleCountry(locale, locale.toUpperCase());
        es.calteto.firmaJava.ts.I18n.setLocaleCountry(locale, locale.toUpperCase());
        // Logged after the locale is set, so this message is already in the chosen language.
        logger.info(I18n.getResource("cliente.clidefirma.text53")+locale.toUpperCase());

        // A matching 'pkcs7' value switches generation to PKCS#7; configuracionFirmaValida accepts
        // this flag whatever the XAdES options say.
        if (configuracion.comparar("pkcs7")) {
        	this.isPKCS7 = true;
        }
        
        //Datos OCSP
        if (configuracion.comparar("validateOCSP")) {
            this.isOCSP = true;
        }
        // A missing value keeps the empty-string default of ocspServer instead of null, so later
        // setText calls on the server field receive a string.
        String oCSPserverURL = configuracion.getValor("OCSPserverURL");
        if (oCSPserverURL != null) {
		this.ocspServer = oCSPserverURL;
	}
        
        //Datos TSA
        this.tipoFirmaXades = configuracion.getFormatoXades();
        // TSA use is derived from the format rather than read as a flag: Enum.compareTo compares
        // declaration order, so any EnumFormatoFirma constant declared at or after XAdES_T turns
        // it on.
        this.isTSA = (this.tipoFirmaXades.compareTo(EnumFormatoFirma.XAdES_T)>=0);        
        String servidorSelloTiempoURL = configuracion.getValor("timeStampServerURL");
        if (servidorSelloTiempoURL != null) {
		this.tsaServer = servidorSelloTiempoURL;
	}
        // Unlike the server URLs above, no null check is made here, so this field holds whatever
        // getValor returns, including null for a missing key.
        this.algoritmoSelloTiempo = configuracion.getValor("timeStampHashAlg");
        
        //Datos Proxy
        this.isProxy = false;
        if(configuracion.comparar("isProxy"))
        	this.isProxy = true;
        String servidorProxyURL = configuracion.getValor("proxyServerURL");
        if (servidorProxyURL != null) {
		this.proxyServer = servidorProxyURL;
	}
        String numeroPuertoProxy = configuracion.getValor("proxyPortNumber");
        if (numeroPuertoProxy != null) {
		// A non-numeric port such as '80a' is not treated as an error: it is logged and replaced
		// with 8080. A missing key leaves proxyPort at its default of 0.
		try {
			this.proxyPort = Integer.parseInt(numeroPuertoProxy);
		} catch (Exception e) {
			logger.info("El dato recibido del puerto proxy contiene caracteres diferentes a números. Se iguala a 8080");
			this.proxyPort = 8080;
		}
	}
        // isProxyAuth takes the comparison result directly, while isProxy above is only set to
        // true on a match; both end up false when the stored value does not match.
        this.isProxyAuth = configuracion.comparar("isProxyAuth");
        String proxyUsuario = configuracion.getValor("proxyUser");
        if (proxyUsuario != null) {
			this.proxyUser = proxyUsuario;
		}
        String proxyCon = configuracion.getValor("proxyPass");
        if (proxyCon != null) {
			this.proxyPass = proxyCon;
		}
        
        //Tipo de firma
        if (this.configuracion.comparar("pkcs7")) {
			this.firmaPkcs7 = true;
		}
        
        // equals is called on the result, so getAlmacenCertificados must return a value here. For
        // the Mozilla store isMozilla becomes true; otherwise it stays false, and the settings
        // screens then select the Windows store radio button.
        if (configuracion.getAlmacenCertificados().equals(EnumAlmacenCertificados.ALMACEN_MOZILLA)) {
			this.isMozilla = true;
			this.rutaProfileMozilla = configuracion.getValor("rutaProfileMozilla");
		}
        this.rutaProfileMozilla = configuracion.getValor("rutaProfileMozilla");
        
        // initComponents creates every widget field and initProperties then changes some of them,
        // so the two calls must stay in this order.
        initComponents();
        initProperties();
    }
    
    /**
     * Inicializa ciertos componentes gráficos que no se hicieron en el editor
     *
     */
    private void initProperties(){
        // The icon is loaded from the classpath; getResource returns null when the image is not
        // packaged, and ImageIcon(URL) fails on null, so this path must match the packaged
        // graficos folder.
        ImageIcon icono = new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/icono_firma_16.png"));
        setIconImage(icono.getImage());
        
        // The loading panel is added to the pane in initComponents but stays hidden until a
        // validation starts.
        jPanelCargandoFirma.setVisible(false);
        // jBannerLabel is not yet in the pane, so this remove changes nothing; adding
        // jMainBannerLabel completes the start view of side banner plus button column.
        getContentPane().remove(jBannerLabel);
        getContentPane().add(jMainBannerLabel);
        jBotonesPanel.setOpaque(true);
        // Same 660 by 500 size that initComponents used when centring the frame, so the position
        // computed there still holds.
        this.setSize(660,500);
        // The step toolbar is shown only when ponTextoBarra receives step text for an active
        // wizard step.
        jToolBarAntSig.setVisible(false);
    }
    
    /**
     * Inicializa la apariencia de la ventana, colocando en 
     * el centro los botones del menú y quitando todos aquellos paneles que se estuviesen mostrando
     */
    public void inicializa(){
       	// Returns the window to the start menu from any state. The current step is removed through
       	// a Container cast, so every PasoAsistente stored in pasoActual must be a Swing container.
       	// pasoActual is reset to null at the end, which makes the previous and next buttons do
       	// nothing.
       	if (this.pasoActual != null){
       		getContentPane().remove((Container)this.pasoActual);
       	}
           	jBotonesPanel.setVisible(true);
        // Both the step banner and the configuration panel are removed whether or not they are
        // present; Container.remove ignores a component that is not its child.
        getContentPane().remove(jBannerLabel);
        getContentPane().remove(jConfiguracionPanel);
        getContentPane().add(jMainBannerLabel);
        jMainBannerLabel.setVisible(true);
        jPanelCargandoFirma.setVisible(false);
        // Three nulls hide the toolbar and clear and disable both navigation buttons.
        ponTextoBarra(null,null,null);
        // The button column may have been removed by comienzaFirma or comienzaConfiguracion, so it
        // is added back; adding a component that is already a child just moves it to the end of
        // the child list.
        getContentPane().add(jBotonesPanel);
        pasoActual = null;
        this.repaint();
    }
    
    /**
     * Asigna los textos a la barra de información inferior que muestra los paso y el estado de siguiente y anterior
     * @param texto Texto que se mostrará. Si es nulo se oculta la barra
     * @param siguiente Texto que mostrará el botón de siguiente. Si no se pasa nada no se podrá avanzar.
     * @param anterior Texto que mostrará el botón de anterior. Si no se pasa nada no se podrá retroceder.
     */
    public void ponTextoBarra(String texto, String siguiente, String anterior){
       	// A non-null step text shows the toolbar; null hides it and clears the label. Each button
       	// is handled on its own: a null label clears and disables it, so a caller blocks
       	// navigation in one direction by passing null for it. Example: ('Paso 1', 'Siguiente',
       	// null) shows the bar with next enabled and previous greyed out.
       	if(texto!=null){
       		jToolBarAntSig.setVisible(true);
       		jLabelPaso.setText(texto);
       	} else {
       		jToolBarAntSig.setVisible(false);
       		jLabelPaso.setText("");
       	}
      	
        if(siguiente!=null){
        		jButtonSiguiente.setText(siguiente);
        		jButtonSiguiente.setEnabled(true);
        	} else {
		jButtonSiguiente.setText("");
        		jButtonSiguiente.setEnabled(false);
        	}
        if(anterior!=null){
        		jButtonAnterior.setText(anterior);
        		jButtonAnterior.setEnabled(true);
        	} else {
		jButtonAnterior.setText("");
        		jButtonAnterior.setEnabled(false);
			}
        if(texto==null && siguiente==null && anterior==null)
        		jToolBarAntSig.setVisible(false);
    }
    
    /**
     * Verifica si se puede utilizar el tipo de firma seleccionado por el usuario dadas las opciones de configuración
     * Es decir, si se ha seleccionado, xades-T o xades-Xl de tipo de firma y no se ha indicado servidor de sellado
     * de fecha y hora y respondedor OCSP.
     * @return boolean. Devuelve 'true' si la configuración es válida y 'false' si no lo es.
     */
    protected boolean configuracionFirmaValida() {
    	// Decides whether the saved format can be produced with the current OCSP and TSA flags;
    	// format comparisons use enum declaration order. PKCS#7 or XAdES_BES always pass.
    	// Otherwise OCSP plus TSA passes for any format, and TSA alone passes only up to XAdES_T.
    	// Every other case shows a warning over jConfigDialog and returns false.
    	EnumFormatoFirma tipoFirma = configuracion.getFormatoXades();
        if (isPKCS7 || tipoFirma.compareTo(EnumFormatoFirma.XAdES_BES)==0) { // Puede que hayan indicado PKCS#7 y opciones de xades...
        	return true;
        }
        // Example: format XAdES_XL with TSA on and OCSP off misses both true branches, because XL
        // is not at or before XAdES_T, and ends in the warning with the TSA-without-OCSP message.
        if (isOCSP && isTSA){ // corresponde a la configuracion para que se pueda generar xades-xl
            return true;
        } else if (!isOCSP && isTSA && tipoFirma.compareTo(EnumFormatoFirma.XAdES_T)<=0) {
            return true;
        } else {
            // text48 is the default message, used when neither OCSP nor TSA is on; the two
            // messages below replace it when only one of the two is set.
            String descripcionError = I18n.getResource("cliente.clidefirma.text48");
            if (isOCSP && !isTSA) {
            	descripcionError = I18n.getResource("cliente.clidefirma.text49");
            } else if (!isOCSP && isTSA) {
            	descripcionError = I18n.getResource("cliente.clidefirma.text50");
            }
            JOptionPane.showMessageDialog(this.jConfigDialog, descripcionError, I18n.getResource("cliente.clidefirma.text9"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }
    
    /**
     * Establece el asistente de firma al usuario como el panel a visualizar
     */
    public void comienzaFirma(){
    	// Signing starts only when configuracionFirmaValida passes; on failure its warning has
    	// already been shown and the window is left as it was.
    	if (!this.configuracionFirmaValida()) {
			return;
		}
       	if (this.pasoActual != null){
       		getContentPane().remove((Container)this.pasoActual);
       	}
        // The button column is removed and the top banner added so the step panel can use the area
        // under the banner.
        getContentPane().remove(jBotonesPanel);
        getContentPane().add(jBannerLabel);
        jMainBannerLabel.setVisible(false);
        FirmarAsistente1 fa1;
        // The step is kept both in pasoActual, so the toolbar buttons and inicializa reach it, and
        // in fa1 for the calls that need the concrete type.
        pasoActual = fa1 = new FirmarAsistente1(this);
        getContentPane().add(fa1);
        // Absolute bounds are needed because the content pane has no layout manager: the step
        // starts at y 80, just under the 81-pixel banner, and is 330 high.
        fa1.setBounds(0,80,655,330);
        getContentPane().repaint();
        fa1.setVisible(true);
       	fa1.validate();
       	
       	//crea la barra de pasos disponibles
       	ponTextoBarra(I18n.getResource("cliente.clidefirma.text1"),I18n.getResource("cliente.clidefirma.text2"),I18n.getResource("cliente.clidefirma.text3"));
       	jToolBarAntSig.setVisible(true);
       	// File selection runs last, after the step and its toolbar are already on screen.
       	fa1.seleccionarFichero();
    }
    
    /**
     * Establece el asistente de validación de firma al usuario como el panel a visualizar.
     * Si se ha indicado el fichero a validar, se cargan directamente los datos. En otro caso se muestra
     * una dialogo para que el usuario lo seleccione.
     * @param fichero Fichero electrónico firmado a validar o 'null' 
     */
    public void comienzaValidaFirma(File fichero){
    	// Shows the top banner and the loading panel first, so the screen already shows the
    	// loading text while the file chooser is open or the file is being read.
    	getContentPane().add(jBannerLabel);
    	this.jBotonesPanel.setVisible(false);
    	jCargandoLabel.setText(I18n.getResource("cliente.clidefirma.text4"));
    	jPanelCargandoFirma.setVisible(true);
    	this.jBannerLabel.setVisible(true);
    	this.jMainBannerLabel.setVisible(false);
    	getContentPane().repaint();
    	
    	// With no file given, the user picks one through a chooser filtered by DocumentosFiltro. A
    	// file that does not exist shows an error and the method calls itself again, so the
    	// chooser reappears until the user picks an existing file or cancels.
    	if (null == fichero) {
	    	JFileChooser fc = new JFileChooser();
	    	fc.setDialogTitle(I18n.getResource("cliente.clidefirma.text5"));
	    	fc.setFileFilter(new DocumentosFiltro());
	    	int returnVal = fc.showOpenDialog(this);
	    	if(returnVal == JFileChooser.APPROVE_OPTION) {
	    		File ficheroAValidar = fc.getSelectedFile();
	    		if (ficheroAValidar.exists()) {
		    		// true marks the call as coming from the menu chooser; a file passed in by the
		    		// caller uses false.
		    		this.ficheroSeleccionado(fc.getSelectedFile(), true);
	    		} else {
	    			JOptionPane.showMessageDialog(
	   					 this, 
	   					 I18n.getResource("cliente.valfirma1.text52") + " " + ficheroAValidar.getName() + " " + I18n.getResource("cliente.valfirma1.text53"), 
	   					 I18n.getResource("cliente.clidefirma.text46"),
	   					 JOptionPane.ERROR_MESSAGE);
	    			this.comienzaValidaFirma(null); // Vuelve a solicitar el fichero al usuario.
	    		}
	    	} else {
		    	// Cancelling undoes the view changes made at the start of this method and shows
		    	// the start menu again.
		    	getContentPane().remove(jBannerLabel);
		    	jMainBannerLabel.setVisible(true);
		    	jBotonesPanel.setVisible(true);
		    	jPanelCargandoFirma.setVisible(false);
		    	getContentPane().repaint();
	    	}
    	} else {
    		this.ficheroSeleccionado(fichero, false);
    	}
	}
    
    /**
     * Método que se invoca cuando el usuario ha
     * seleccionado un documento a validar. Muestra la pantalla informando que se están importando
     * los datos del fichero, para seguidamente cargarlos
     * @param fichero fichero seleccionado
     * @param origen Indica el origen de la invocación a la función (false --> asistente, true --> menú)
     */
    public void ficheroSeleccionado(final File fichero, final boolean origen){
    	// Final copy of this so the anonymous Runnable can hand the frame to ValidarFirma1.
    	final ClienteDeFirma componente = this;
		Runnable doWorkRunnable = new Runnable() {
			public void run() {
		    	ValidarFirma1 firma1 = new ValidarFirma1(componente, origen);
		    	// When validarFichero returns false the loading panel is hidden and inicializa
		    	// restores the start menu, so no half-built step is left on screen.
		    	if (!firma1.validarFichero(fichero)) {
					jPanelCargandoFirma.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					jPanelCargandoFirma.setVisible(false);
					inicializa();
					return;
				}
		    	jPanelCargandoFirma.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		    	jPanelCargandoFirma.setVisible(false);
		    	getContentPane().remove(componente);
		    	// Storing the step in pasoActual lets the toolbar buttons drive the validation
		    	// step and lets inicializa remove it later.
		    	pasoActual = firma1;
		    	getContentPane().add(firma1);
		    	firma1.setBounds(0,80,655,330);
		    	getContentPane().repaint();
		    	firma1.setVisible(true);
	    		firma1.validate();
			}
    	};
    	// The loading text and wait cursor are set on the calling thread before the work is
    	// queued.
    	this.jCargandoLabel.setText(I18n.getResource("cliente.clidefirma.text6"));
		this.jPanelCargandoFirma.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		jBannerLabel.repaint();
        // invokeLater queues the work behind the pending repaint, so the new label text can be
        // painted before validation occupies the event thread; the work itself still runs on the
        // event dispatch thread, not in the background.
        SwingUtilities.invokeLater(doWorkRunnable);
    }
    
    /**
     * Inicia el proceso de validación de certificados
     */
    public void comienzaValidarCertificado(){
    	// The start menu is hidden and the top banner shown before OCSP is checked, so the else
    	// branch below has to undo these changes.
    	this.jMainBannerLabel.setVisible(false);
    	this.jBotonesPanel.setVisible(false);
    	this.getContentPane().add(jBannerLabel);
    	// Certificate validation needs OCSP enabled in the settings; without it a warning is shown
    	// and the banner swap is reversed to show the start menu again.
    	if(isOCSP) {
    		final ClienteDeFirma componente = this;
    		Runnable doWorkRunnable = new Runnable() {
    			public void run() {
    				try {
		    			// Any exception while building ValidarCertificado1 or placing it is caught
		    			// and only logged.
		    			ValidarCertificado1 vcert1 = new ValidarCertificado1(componente);
		            	if(pasoActual!=null){
		            		getContentPane().remove((Container)pasoActual);
		            		jPanelCargandoFirma.setVisible(false);
		            		pasoActual = vcert1;
		                	getContentPane().add(vcert1);
		                	vcert1.setBounds(0,80,655,330);
		                	getContentPane().repaint();
		                	vcert1.setVisible(true);
	                	}
    				} catch (Exception e) {
                        logger.info(I18n.getResource("cliente.valcert1.text15"));
    				}
    			}
    		};
		    this.jBotonesPanel.setVisible(false);
		    jPanelCargandoFirma.setVisible(true);
		    jCargandoLabel.setText(I18n.getResource("cliente.clidefirma.text7"));
			this.jPanelCargandoFirma.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Queued with invokeLater so the loading text and wait cursor are set before
            // ValidarCertificado1 is built on the event thread.
            SwingUtilities.invokeLater(doWorkRunnable);
    	} else {
	    	JOptionPane.showMessageDialog(this.jConfigDialog, I18n.getResource("cliente.clidefirma.text8"), I18n.getResource("cliente.clidefirma.text9"), JOptionPane.WARNING_MESSAGE);
	    	getContentPane().remove(jBannerLabel);
	    	getContentPane().add(jMainBannerLabel);
	    	jMainBannerLabel.setVisible(true);
	    	jBotonesPanel.setVisible(true);
	    	getContentPane().repaint();
    	}
    }
    
    /**
     * Establece el asistente de configuración al usuario como el panel a visualizar
     */
    public void comienzaConfiguracion(){
    	// Shows the embedded configuration panel in place of the button column and fills its
    	// widgets from the stored configuration, so the screen starts from saved values rather
    	// than earlier unsaved edits. The layout is set to null again because banners and panels
    	// are placed by absolute bounds.
    	getContentPane().setLayout(null);
    	getContentPane().remove(jBotonesPanel);
        getContentPane().add(jBannerLabel);
        jMainBannerLabel.setVisible(false);
        getContentPane().add(jConfiguracionPanel);
        getContentPane().repaint();
        
        //Datos Proxy
        this.isProxy = false;
        // Proxy values are re-read as in the constructor, except that a non-numeric stored port
        // sets proxyPort to 0 here.
        if(configuracion.comparar("isProxy")){
        	this.isProxy = true;
        }
        String proxyServerURL = configuracion.getValor("proxyServerURL");
        if(proxyServerURL != null){
		this.proxyServer = proxyServerURL;
	}
        String proxyPortNumber = configuracion.getValor("proxyPortNumber");
        if(proxyPortNumber != null){
			try {
				this.proxyPort = Integer.parseInt(proxyPortNumber);
			} catch (Exception e) {
				logger.info("El dato recibido del puerto proxy contiene caracteres diferentes a números. Se iguala a 8080");
				this.proxyPort = 0;
			}
		}
        this.isProxyAuth = false;
        if(configuracion.comparar("isProxyAuth")){
        	this.isProxyAuth = true;
        }
        String proxyUserTemp = configuracion.getValor("proxyUser");
        if(proxyUserTemp != null){
		this.proxyUser = proxyUserTemp;
	}
        String proxyPassTemp = configuracion.getValor("proxyPass");
        if(proxyPassTemp != null){
		this.proxyPass = proxyPassTemp;
	}
        
        // Copies the fields into the widgets; a missing port key keeps the previous value of
        // proxyPort, which is shown as text.
        this.jServidorProxyTextField.setText(this.proxyServer);
        this.jPuertoTextField.setText(String.valueOf(this.proxyPort));
        this.jProxyUserTextField.setText(this.proxyUser);
        this.jProxyPassword.setText(this.proxyPass);

        // Enabled state follows the flags: with the proxy off every proxy widget, including the
        // authentication box, is disabled; with it on, the user and password widgets are enabled
        // only when authentication is on.
        if(this.isProxy){
        	this.jProxyCheckBox.setSelected(true);
        	this.jDireccionProxyLabel.setEnabled(true);
        	this.jPuertoProxyLabel.setEnabled(true);
        	this.jServidorProxyTextField.setEnabled(true);
        	this.jPuertoTextField.setEnabled(true);
        	if(this.isProxyAuth){
        		this.jProxyAuthCheckBox.setSelected(true);
            	this.lblProxyUser.setEnabled(true);
            	this.lblProxyPass.setEnabled(true);
            	this.jProxyUserTextField.setEnabled(true);
            	this.jProxyPassword.setEnabled(true);
        	} else {
            	this.lblProxyUser.setEnabled(false);
            	this.lblProxyPass.setEnabled(false);
            	this.jProxyUserTextField.setEnabled(false);
            	this.jProxyPassword.setEnabled(false);
            }
        } else {
        	this.jProxyCheckBox.setSelected(false);
        	this.jDireccionProxyLabel.setEnabled(false);
        	this.jPuertoProxyLabel.setEnabled(false);
        	this.jServidorProxyTextField.setEnabled(false);
        	this.jPuertoTextField.setEnabled(false);
        	this.jProxyAuthCheckBox.setEnabled(false);
        	this.lblProxyUser.setEnabled(false);
        	this.lblProxyPass.setEnabled(false);
        	this.jProxyUserTextField.setEnabled(false);
        	this.jProxyPassword.setEnabled(false);
        }
        this.jProxyPanel.setVisible(true);
        
        //Datos OCSP
        this.jOCSPPanel.setVisible(true);
        // This screen shows the proxy, OCSP and store sections; the time-stamp and signature-type
        // sections are hidden.
        this.jTSAPanel.setVisible(false);
        this.jTipoFirmaPanel.setVisible(false);
        //Tipo de almacén de certificados
        this.jTipoAlmacenCert.setVisible(true);

        this.isOCSP = false;
        if(configuracion.comparar("validateOCSP")){
            this.isOCSP = true;
        }

        String OCSPserverURL = configuracion.getValor("OCSPserverURL");
        if(OCSPserverURL != null){
		this.ocspServer = OCSPserverURL;
	}
        
        //Datos TSA
        this.tipoFirmaXades = configuracion.getFormatoXades();
        this.isTSA = (this.tipoFirmaXades.compareTo(EnumFormatoFirma.XAdES_T)>=0);        
        this.isTSA = false;
        // The time-stamp checkbox follows the stored 'addTSA' value.
        if (configuracion.comparar("addTSA")) {
            this.isTSA = true;
        }
        String timeStampServerURL = configuracion.getValor("timeStampServerURL");
        if(timeStampServerURL != null){
		this.tsaServer = timeStampServerURL;
	}
        this.jServidorSelloTiempoTextField.setText(this.tsaServer);
        this.jSelloTiempoCheckBox.setSelected(this.isTSA);
        
        this.jServidorOCSPTextField.setText(this.ocspServer);
        if(this.isOCSP){
        	this.jOCSPCheckBox.setSelected(true);
        	this.jOCSPServidorLabel.setEnabled(true);
        	this.jServidorOCSPTextField.setEnabled(true);
        	String textServOCSP = this.jServidorOCSPTextField.getText();
	    	textServOCSP = textServOCSP.toUpperCase().trim();
			// A stored OCSP server of 'MULTIPLE', in any case and with surrounding spaces, makes
			// the field read-only: ' multiple ' upper-cases and trims to 'MULTIPLE'.
			if (!Configuracion.isEmpty(textServOCSP) && textServOCSP.equals("MULTIPLE")) {
				this.jServidorOCSPTextField.setEditable(false);
			}
        } else {
			this.jOCSPCheckBox.setSelected(false);
        	this.jOCSPServidorLabel.setEnabled(false);
        	this.jServidorOCSPTextField.setEnabled(false);
        }
        
        // The profile path is shown whichever store is chosen, but the path field, its label and
        // the help button are enabled only for the Mozilla store.
        this.jPerfilTextField.setText(this.rutaProfileMozilla);
        if (this.isMozilla) {
    		this.jRadioMozilla.setSelected(true);
    		this.jRadioWindows.setSelected(false);
    		jLabelPerfil.setEnabled(true);
	    	jPerfilTextField.setEnabled(true);
	    	jButtonAyudaPerfil.setEnabled(true);
    	} else {
    		this.jRadioMozilla.setSelected(false);
    		this.jRadioWindows.setSelected(true);
        	jLabelPerfil.setEnabled(false);
    		jPerfilTextField.setEnabled(false);
    		jButtonAyudaPerfil.setEnabled(false);
    	}
        jTipoAlmacenCert.setVisible(true);
        
    }
    
    /**
     * Creates every widget field, then builds the OCSP, time-stamp, proxy, signature-type and
     * store sections, the modal configuration dialog, the embedded configuration panel, the
     * start-menu buttons, the step toolbar and the menus, and finally places the start view and
     * centres the frame. Each GridBagConstraints object describes one cell, with gridx and gridy
     * as column and row in its panel's grid.
     */
    private void initComponents() {
		jConfigDialog = new JDialog();
		jOCSPCheckBox = new JCheckBox();
		jOCSPServidorLabel = new JLabel();
		jServidorOCSPTextField = new JTextField();
		jSelloTiempoCheckBox = new JCheckBox();
		jSelloTiempoServidorLabel = new JLabel();
		jServidorSelloTiempoTextField = new JTextField();
		jButtonAceptarConfig = new JButton();
		jProxyCheckBox = new JCheckBox();
		jProxyAuthCheckBox = new JCheckBox();
		lblProxyUser = new JLabel();
		lblProxyPass = new JLabel();
        jProxyUserTextField = new JTextField();
        jProxyPassword = new JPasswordField();
		jDireccionProxyLabel = new JLabel();
        jServidorProxyTextField = new JTextField();
        jPuertoProxyLabel = new JLabel();
        jPuertoTextField = new JTextField();
		jButtonCancelarConfig = new JButton();
		jTipoFirmaDescripcionPane = new JTextPane();
		jOptionPane1 = new JOptionPane();
		jPanelCargandoFirma = new JPanel();
		jCargandoLabel = new JLabel();
		jBotonesPanel = new JPanel();
		jButtonFirmar = new JButton();
		jButtonValidarCertificado = new JButton();
		jButtonConfiguracion = new JButton();
		jButtonValidarFirma = new JButton();
		jToolBarAntSig = new JToolBar();
		jButtonAnterior = new JButton();
		jSeparator1 = new JSeparator();
		jLabelPaso = new JLabel();
		jSeparator2 = new JSeparator();
		jButtonSiguiente = new JButton();
		jBannerLabel = new JLabel();
		jMainBannerLabel = new JLabel();
		jMenuBar1 = new JMenuBar();
		menuMenu = new JMenu();
		menuPrincipalMenuItem = new JMenuItem();
		jSeparator4 = new JSeparator();
		firmarMenuItem = new JMenuItem();
		validarFirmaMenuItem = new JMenuItem();
		validarCertificadoMenuItem = new JMenuItem();
		configuracionMenuItem = new JMenuItem();
		jSeparator3 = new JSeparator();
		salirMenuItem = new JMenuItem();
		configMenu = new JMenu();
		configItemRed = new JMenuItem();
		configItemSeguridad = new JMenuItem();
		ayudaMenu = new JMenu();
		mostrarMenuItem = new JMenuItem();
		acercaDeMenuItem = new JMenuItem();
		jOCSPPanel = new JPanel();
		jTSAPanel = new JPanel();
		jProxyPanel = new JPanel();
		jTipoFirmaPanel = new JPanel();
		jConfiguracionPanel = new JPanel();
		jSeparator5 = new JSeparator();
		configItemPerfil = new JMenuItem();
		jTipoAlmacenCert = new JPanel();

		// The Windows store starts selected; both radios share one ButtonGroup, so selecting one
		// deselects the other and fires jRadioMozilla's change listener either way.
		this.jRadioWindows = new JRadioButton(I18n.getResource("cliente.clidefirma.text64"));
		this.jRadioWindows.setSelected(true);
		this.jRadioMozilla = new JRadioButton(I18n.getResource("cliente.clidefirma.text65"));
		this.grupoExpMoz = new ButtonGroup();
		this.grupoExpMoz.add(jRadioWindows);
		this.grupoExpMoz.add(jRadioMozilla);
		// The profile label, help button and path field start disabled to match the default
		// Windows store.
		this.jLabelPerfil = new JLabel();
		jLabelPerfil.setText(I18n.getResource("cliente.clidefirma.text66"));
		jLabelPerfil.setEnabled(false);
		this.jButtonAyudaPerfil = new JButton();
		jButtonAyudaPerfil.setText(I18n.getResource("cliente.clidefirma.text68"));
		jButtonAyudaPerfil.setEnabled(false);
		this.jPerfilTextField = new JTextField();
		jPerfilTextField.setEnabled(false);
		
		// Generamos el panel de OCSP.
		GridBagConstraints OCSPCheckBoxConstraints = new GridBagConstraints();
		// OCSP section is one row: checkbox in column 0, server label in column 1 and server field
		// in column 2; the field has weightx 1, so it takes all spare width.
		OCSPCheckBoxConstraints.gridx = 0;
		OCSPCheckBoxConstraints.gridy = 0;
		OCSPCheckBoxConstraints.gridwidth = 1;
		OCSPCheckBoxConstraints.anchor = GridBagConstraints.WEST;
		OCSPCheckBoxConstraints.insets = new Insets (0, 10, 15, 0);
		jOCSPCheckBox.setText(I18n.getResource("cliente.clidefirma.text12"));
        // Each checkbox change enables or disables its related label and field through the
        // matching StateChanged method.
        jOCSPCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jOCSPCheckBoxStateChanged(evt);
            }
        });
        
		GridBagConstraints OCSPServidorLabelConstraints = new GridBagConstraints();
		OCSPServidorLabelConstraints.gridx = 1;
		OCSPServidorLabelConstraints.gridy = 0;
		OCSPServidorLabelConstraints.insets = new Insets (0, 30, 10, 0);
		jOCSPServidorLabel.setText(I18n.getResource("cliente.clidefirma.text13"));
		// Label and server field start disabled because the checkbox starts unchecked.
		jOCSPServidorLabel.setEnabled(false);
		
		GridBagConstraints ServidorOCSPTextFieldConstraints = new GridBagConstraints();
		ServidorOCSPTextFieldConstraints.gridx = 2;
		ServidorOCSPTextFieldConstraints.gridy = 0;
		ServidorOCSPTextFieldConstraints.weightx = 1;
		ServidorOCSPTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		ServidorOCSPTextFieldConstraints.insets = new Insets (0, 10, 10, 10);
		jServidorOCSPTextField.setEnabled(false);
		
		jOCSPPanel.setBorder(BorderFactory.createTitledBorder(I18n.getResource("cliente.clidefirma.text11")));
		jOCSPPanel.setLayout(new GridBagLayout());
		jOCSPPanel.add(jOCSPCheckBox, OCSPCheckBoxConstraints);
		jOCSPPanel.add(jOCSPServidorLabel, OCSPServidorLabelConstraints);
		jOCSPPanel.add(jServidorOCSPTextField, ServidorOCSPTextFieldConstraints);
		
		// Generamos el panel de Sello de Tiempo.
		GridBagConstraints SelloTiempoCheckBoxConstraints = new GridBagConstraints();
		// Time-stamp section: the checkbox spans two columns of row 0, and the server label and
		// field sit in row 1.
		SelloTiempoCheckBoxConstraints.gridx = 0;
		SelloTiempoCheckBoxConstraints.gridy = 0;
		SelloTiempoCheckBoxConstraints.gridwidth = 2;
		SelloTiempoCheckBoxConstraints.anchor = GridBagConstraints.WEST;
		SelloTiempoCheckBoxConstraints.insets = new Insets (0, 10, 15, 0);
		jSelloTiempoCheckBox.setText(
				I18n.getResource("cliente.clidefirma.text15"));
        jSelloTiempoCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jSelloTiempoCheckBoxStateChanged(evt);
            }
        });
        
        GridBagConstraints SelloTiempoServidorLabelConstraints = new GridBagConstraints();
		SelloTiempoServidorLabelConstraints.gridx = 0;
		SelloTiempoServidorLabelConstraints.gridy = 1;
		SelloTiempoServidorLabelConstraints.insets = new Insets (0, 30, 10, 0);
		jSelloTiempoServidorLabel.setText(
				I18n.getResource("cliente.clidefirma.text16"));
		
		GridBagConstraints ServidorSelloTiempoTextFieldConstraints = new GridBagConstraints();
		ServidorSelloTiempoTextFieldConstraints.gridx = 1;
		ServidorSelloTiempoTextFieldConstraints.gridy = 1;
		ServidorSelloTiempoTextFieldConstraints.weightx = 1;
		ServidorSelloTiempoTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		ServidorSelloTiempoTextFieldConstraints.insets = new Insets (0, 10, 10, 10);
		
		jTSAPanel.setBorder(BorderFactory.createTitledBorder(I18n.getResource("cliente.clidefirma.text14")));
		jTSAPanel.setLayout(new GridBagLayout());
		jTSAPanel.add(jSelloTiempoCheckBox, SelloTiempoCheckBoxConstraints);
		jTSAPanel.add(jSelloTiempoServidorLabel, SelloTiempoServidorLabelConstraints);
		jTSAPanel.add(jServidorSelloTiempoTextField, ServidorSelloTiempoTextFieldConstraints);
		
		// Generamos el panel de Proxy.
		GridBagConstraints ProxyCheckBoxConstraints = new GridBagConstraints();
		// Proxy grid: checkbox on row 0; server label, server field across columns 1 to 4, port
		// label in column 5 and port field in column 6 on row 1; authentication box, user and
		// password on row 3. Weights 0.6 and 0.4 split spare width between server and port fields.
		ProxyCheckBoxConstraints.gridx = 0;
		ProxyCheckBoxConstraints.gridy = 0;
		ProxyCheckBoxConstraints.gridwidth = 2;
		ProxyCheckBoxConstraints.anchor = GridBagConstraints.WEST;
		ProxyCheckBoxConstraints.insets = new Insets (0, 10, 15, 0);
		jProxyCheckBox.setText(
				I18n.getResource("cliente.clidefirma.text19"));
		jProxyCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jProxyCheckBoxStateChanged(evt);
            }
        });
		
		GridBagConstraints DireccionProxyLabelConstraints = new GridBagConstraints();
		DireccionProxyLabelConstraints.gridx = 0;
		DireccionProxyLabelConstraints.gridy = 1;
		DireccionProxyLabelConstraints.insets = new Insets (0, 30, 10, 0);
		jDireccionProxyLabel.setText(I18n.getResource("cliente.clidefirma.text20"));
		jDireccionProxyLabel.setEnabled(false);
		
		GridBagConstraints ServidorProxyTextFieldConstraints = new GridBagConstraints();
		ServidorProxyTextFieldConstraints.gridx = 1;
		ServidorProxyTextFieldConstraints.gridy = 1;
		ServidorProxyTextFieldConstraints.gridwidth = 4;
		ServidorProxyTextFieldConstraints.weightx = 0.6;
		ServidorProxyTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		ServidorProxyTextFieldConstraints.insets = new Insets (0, 10, 10, 10);
		jServidorProxyTextField.setEnabled(false);
		
		GridBagConstraints PuertoProxyLabelConstraints = new GridBagConstraints();
		PuertoProxyLabelConstraints.gridx = 5;
		PuertoProxyLabelConstraints.gridy = 1;
		PuertoProxyLabelConstraints.insets = new Insets (0, 0, 10, 0);
		jPuertoProxyLabel.setText(I18n.getResource("cliente.clidefirma.text21"));
		jPuertoProxyLabel.setEnabled(false);
		
		GridBagConstraints PuertoTextFieldConstraints = new GridBagConstraints();
		PuertoTextFieldConstraints.gridx = 6;
		PuertoTextFieldConstraints.gridy = 1;
		PuertoTextFieldConstraints.weightx = 0.4;
		PuertoTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		PuertoTextFieldConstraints.insets = new Insets (0, 10, 10, 10);
		jPuertoTextField.setEnabled(false);
		
		GridBagConstraints ProxyAuthCheckBoxConstraints = new GridBagConstraints();
		ProxyAuthCheckBoxConstraints.gridx = 0;
		ProxyAuthCheckBoxConstraints.gridy = 3;
		ProxyAuthCheckBoxConstraints.gridwidth = 2;
		ProxyAuthCheckBoxConstraints.anchor = GridBagConstraints.WEST;
		ProxyAuthCheckBoxConstraints.insets = new Insets (0, 25, 15, 0);
		jProxyAuthCheckBox.setText(I18n.getResource("cliente.clidefirma.text54"));
		// The authentication box starts disabled and is enabled only while the proxy box is
		// checked.
		jProxyAuthCheckBox.setEnabled(false);
		jProxyAuthCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jProxyAuthCheckBoxStateChanged(evt);
            }
        });
		
		GridBagConstraints lblProxyUserConstraints = new GridBagConstraints();
		lblProxyUserConstraints.gridx = 3;
		lblProxyUserConstraints.gridy = 3;
		lblProxyUserConstraints.insets = new Insets (0, 30, 10, 0);
		lblProxyUser.setText(I18n.getResource("cliente.clidefirma.text55"));
		lblProxyUser.setEnabled(false);

        GridBagConstraints jProxyUserTextFieldConstraints = new GridBagConstraints();
        jProxyUserTextFieldConstraints.gridx = 4;
        jProxyUserTextFieldConstraints.gridy = 3;
        // ipadx adds 120 pixels to the preferred width because the user field has neither fill nor
        // weight; the password field below gets 90.
        jProxyUserTextFieldConstraints.ipadx = 120;
        jProxyUserTextFieldConstraints.insets = new Insets (0, 0, 10, 0);
        jProxyUserTextField.setEnabled(false);
        
        GridBagConstraints lblProxyPassConstraints = new GridBagConstraints();
		lblProxyPassConstraints.gridx = 5;
		lblProxyPassConstraints.gridy = 3;
		lblProxyPassConstraints.insets = new Insets (0, 20, 10, 0);
		lblProxyPass.setText(I18n.getResource("cliente.clidefirma.text56"));
		lblProxyPass.setEnabled(false);
        
        GridBagConstraints jProxyPasswordConstraints = new GridBagConstraints();
        jProxyPasswordConstraints.gridx = 6;
        jProxyPasswordConstraints.gridy = 3;
        jProxyPasswordConstraints.ipadx = 90;
        jProxyPasswordConstraints.insets = new Insets (0, 10, 10, 0);
        jProxyPassword.setEnabled(false);
        
		jProxyPanel.setBorder(BorderFactory.createTitledBorder(I18n.getResource("cliente.clidefirma.text18")));
		jProxyPanel.setLayout(new GridBagLayout());
		jProxyPanel.add(jProxyCheckBox, ProxyCheckBoxConstraints);
		jProxyPanel.add(jDireccionProxyLabel, DireccionProxyLabelConstraints);
		jProxyPanel.add(jServidorProxyTextField, ServidorProxyTextFieldConstraints);
		jProxyPanel.add(jPuertoProxyLabel, PuertoProxyLabelConstraints);
		jProxyPanel.add(jPuertoTextField, PuertoTextFieldConstraints);
		jProxyPanel.add(jProxyAuthCheckBox, ProxyAuthCheckBoxConstraints);
		jProxyPanel.add(lblProxyUser, lblProxyUserConstraints);
		jProxyPanel.add(jProxyUserTextField, jProxyUserTextFieldConstraints);
		jProxyPanel.add(lblProxyPass, lblProxyPassConstraints);
		jProxyPanel.add(jProxyPassword, jProxyPasswordConstraints);

		
		// Panel con desplegable de tipo de firma y descripcion.
		GridBagConstraints tipoFirmaComboBoxConstraints = new GridBagConstraints();
		tipoFirmaComboBoxConstraints.gridx = 0;
		tipoFirmaComboBoxConstraints.gridy = 0;
		tipoFirmaComboBoxConstraints.gridheight = 1;
		tipoFirmaComboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
		tipoFirmaComboBoxConstraints.insets = new Insets (0, 10, 5, 0);
		GridBagConstraints tipoFirmaDescripcionConstraints = new GridBagConstraints();
		tipoFirmaDescripcionConstraints.gridx = 0;
		tipoFirmaDescripcionConstraints.gridy = 1;
		tipoFirmaDescripcionConstraints.weightx = 1.0;
		tipoFirmaDescripcionConstraints.fill = GridBagConstraints.BOTH;
		tipoFirmaDescripcionConstraints.insets = new Insets (0, 10, 10, 0);
		// This order fixes what each combo index means everywhere else: 0 PKCS-7, 1 XAdES-BES, 2
		// XAdES-T, 3 XAdES-XL. The description switch, the accept handler and
		// configItemSeguridadMousePressed all rely on these indexes, so reordering needs matching
		// changes there.
		Vector<String> tiposFirmaAdmitidos = new Vector<String>(4);
		tiposFirmaAdmitidos.add("PKCS-7");
		tiposFirmaAdmitidos.add("XAdES-BES");
		tiposFirmaAdmitidos.add("XAdES-T");
		tiposFirmaAdmitidos.add("XAdES-XL");
		
		jTipoFirmaComboBox = new JComboBox<String>(tiposFirmaAdmitidos);
		// Index 1 (XAdES-BES) is chosen before the listener is added, so no description is written
		// now; the pane keeps its single-space text until the selection changes.
		jTipoFirmaComboBox.setSelectedIndex(1);
		jTipoFirmaComboBox.setBackground(Color.white);
		jTipoFirmaComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jTipoFirmaComboBoxActionPerformed(evt);				
			}});
		
		// Read-only transparent pane used only to show the description of the chosen signature
		// type.
		jTipoFirmaDescripcionPane.setOpaque(false);
		jTipoFirmaDescripcionPane.setEnabled(true);
		jTipoFirmaDescripcionPane.setEditable(false);
		jTipoFirmaDescripcionPane.setAutoscrolls(false);
		jTipoFirmaDescripcionPane.setText(" ");
		jTipoFirmaDescripcionPane.setBorder(BorderFactory.createEtchedBorder());
		
		jTipoFirmaPanel.setBorder(BorderFactory.createTitledBorder(I18n.getResource("cliente.clidefirma.text43")));
		jTipoFirmaPanel.setLayout(new GridBagLayout());
		jTipoFirmaPanel.add(jTipoFirmaComboBox, tipoFirmaComboBoxConstraints);
		jTipoFirmaPanel.add(jTipoFirmaDescripcionPane, tipoFirmaDescripcionConstraints);
		
		// Fin de Panel de firma

		// Perfil de Mozilla
		GridBagConstraints checkWindowsConstraints = new GridBagConstraints();
		// Store section: Windows radio across columns 0 to 2 and Mozilla radio from column 3 on
		// row 0; the profile label and path field on row 1 and the help button on row 2.
		checkWindowsConstraints.gridx = 0;
		checkWindowsConstraints.gridy = 0;
		checkWindowsConstraints.gridwidth = 3;
		checkWindowsConstraints.weightx = 1.0;
		checkWindowsConstraints.anchor = GridBagConstraints.WEST;
		checkWindowsConstraints.fill = GridBagConstraints.HORIZONTAL;
		checkWindowsConstraints.insets = new Insets (0, 5, 10, 10);
		GridBagConstraints checkMozillaConstraints = new GridBagConstraints();
		checkMozillaConstraints.gridx = 3;
		checkMozillaConstraints.gridy = 0;
		checkMozillaConstraints.gridwidth = 5;
		checkMozillaConstraints.weightx = 0.4;
		checkMozillaConstraints.insets = new Insets (0, 5, 10, 10);
		GridBagConstraints labelPerfilConstraints = new GridBagConstraints();
		labelPerfilConstraints.gridx = 2;
		labelPerfilConstraints.gridy = 1;
		labelPerfilConstraints.weightx = 0.6;
		labelPerfilConstraints.anchor = GridBagConstraints.EAST;
		labelPerfilConstraints.insets = new Insets (0, 10, 10, 10);
		GridBagConstraints perfilTextFieldConstraints = new GridBagConstraints();
		perfilTextFieldConstraints.gridx = 3;
		perfilTextFieldConstraints.gridy = 1;
		// ipadx 320 widens the path field for long profile paths, since it has no fill.
		perfilTextFieldConstraints.ipadx = 320;
		perfilTextFieldConstraints.gridwidth = 3;
		perfilTextFieldConstraints.insets = new Insets (0, 0, 10, 10);
		GridBagConstraints ayudaPerfilConstraints = new GridBagConstraints();
		ayudaPerfilConstraints.gridx = 3;
		ayudaPerfilConstraints.gridy = 2;
		ayudaPerfilConstraints.gridheight = 1;
		ayudaPerfilConstraints.gridwidth = 2;
		ayudaPerfilConstraints.weightx = 1.0;
		ayudaPerfilConstraints.anchor = GridBagConstraints.EAST;
		ayudaPerfilConstraints.fill = GridBagConstraints.NONE;
		ayudaPerfilConstraints.insets = new Insets (0, 5, 5, 10);
		// Mouse listeners are still called on a disabled button, unlike action listeners, so this
		// isEnabled check is what stops the help page opening while the Windows store is selected.
		jButtonAyudaPerfil.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				if (ClienteDeFirma.this.jButtonAyudaPerfil.isEnabled())
				{
					try
					{
						// Catching Throwable covers Errors as well as exceptions from
						// Desktop.open; each failure is logged and shown with the file name and
						// message.
						Desktop.open(new File(ClienteDeFirma.fichAyudaPerfil));
					}
					catch (Throwable e)
					{
						logger.error(I18n.getResource("cliente.ayuda.mozilla.text1")+" "+e.getMessage(), e);
						JOptionPane.showMessageDialog(
							acercaDeMenuItem.getTopLevelAncestor(),
							I18n.getResource("cliente.ayuda.mozilla.text2")+
							" " + ClienteDeFirma.fichAyudaPerfil + "\n" +
							I18n.getResource("cliente.ayuda.mozilla.text3")+
							" " + e.getMessage(),
					        I18n.getResource("cliente.ayuda.mozilla.text4")+
							" " + ClienteDeFirma.fichAyudaPerfil,
					    JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		
	    // Radio changes enable or disable the profile widgets through jRadioMozillaStateChanged.
	    this.jRadioMozilla.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jRadioMozillaStateChanged(evt);
            }
        });
        
		jTipoAlmacenCert.setBorder(BorderFactory.createTitledBorder(I18n.getResource("cliente.clidefirma.text67")));
		jTipoAlmacenCert.setLayout(new GridBagLayout());
		jTipoAlmacenCert.add(this.jRadioWindows, checkWindowsConstraints);
		jTipoAlmacenCert.add(this.jRadioMozilla, checkMozillaConstraints);
		jTipoAlmacenCert.add(this.jLabelPerfil, labelPerfilConstraints);
		jTipoAlmacenCert.add(this.jButtonAyudaPerfil, ayudaPerfilConstraints);
		jTipoAlmacenCert.add(this.jPerfilTextField, perfilTextFieldConstraints);

		// Constraints for the sections of the configuration screens: signature type and proxy use
		// row 0, OCSP row 1, time stamp row 2, store row 4, and the accept and cancel buttons row
		// 5, accept in column 0 and cancel in column 1.
		GridBagConstraints OCSPPanelConstraints = new GridBagConstraints();
		GridBagConstraints TipoFirmaPanelConstraints = new GridBagConstraints();
		TipoFirmaPanelConstraints.gridx = 0;
		TipoFirmaPanelConstraints.gridy = 0;
		TipoFirmaPanelConstraints.gridwidth = 2;
		TipoFirmaPanelConstraints.fill = GridBagConstraints.BOTH;
		TipoFirmaPanelConstraints.insets = new Insets (0, 10, 0, 10);
		OCSPPanelConstraints.gridx = 0;
		OCSPPanelConstraints.gridy = 1;
		OCSPPanelConstraints.gridwidth = 2;
		OCSPPanelConstraints.weightx = 1.0;
		OCSPPanelConstraints.fill = GridBagConstraints.BOTH;
		OCSPPanelConstraints.insets = new Insets (0, 10, 0, 10);
		GridBagConstraints TSAPanelConstraints = new GridBagConstraints();
		TSAPanelConstraints.gridx = 0;
		TSAPanelConstraints.gridy = 2;
		TSAPanelConstraints.gridwidth = 2;
		TSAPanelConstraints.fill = GridBagConstraints.BOTH;
		TSAPanelConstraints.insets = new Insets (0, 10, 0, 10);
		GridBagConstraints ProxyPanelConstraints = new GridBagConstraints();
		ProxyPanelConstraints.gridx = 0;
		ProxyPanelConstraints.gridy = 0;
		ProxyPanelConstraints.gridwidth = 2;
		ProxyPanelConstraints.fill = GridBagConstraints.BOTH;
		ProxyPanelConstraints.insets = new Insets (0, 10, 0, 10);
		GridBagConstraints TipoAlmacenConstraints = new GridBagConstraints();
		TipoAlmacenConstraints.gridx = 0;
		TipoAlmacenConstraints.gridy = 4;
		TipoAlmacenConstraints.gridwidth = 2;
		TipoAlmacenConstraints.fill = GridBagConstraints.BOTH;
		// The negative bottom inset of 10 pulls the row below closer to the store section.
		TipoAlmacenConstraints.insets = new Insets (0, 10, -10, 10);
		GridBagConstraints ButtonAceptarConfigConstraints = new GridBagConstraints();
		ButtonAceptarConfigConstraints.gridx = 0;
		ButtonAceptarConfigConstraints.gridy = 5;
		ButtonAceptarConfigConstraints.weightx = 1;
		ButtonAceptarConfigConstraints.anchor = GridBagConstraints.EAST;
		ButtonAceptarConfigConstraints.insets = new Insets (15, 0, 0, 10);
		jButtonAceptarConfig.setText(
				I18n.getResource("cliente.clidefirma.text17"));
		// Accept and cancel are placed in both the dialog and the embedded panel, so these
		// handlers serve every configuration screen.
		jButtonAceptarConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAceptarConfigActionPerformed(evt);
			}
		});
		GridBagConstraints ButtonCancelarConfigConstraints = new GridBagConstraints();
		ButtonCancelarConfigConstraints.gridx = 1;
		ButtonCancelarConfigConstraints.gridy = 5;
		ButtonCancelarConfigConstraints.anchor = GridBagConstraints.WEST;
		ButtonCancelarConfigConstraints.insets = new Insets (15, 10, 0, 10);
		jButtonCancelarConfig.setText(I18n.getResource("cliente.clidefirma.text22"));
		jButtonCancelarConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonCancelarConfigActionPerformed(evt);
			}
		});
		
		jConfigDialog.setTitle(I18n.getResource("cliente.clidefirma.text10"));
		// Modal, so setVisible(true) blocks the caller until accept or cancel hides the dialog.
		jConfigDialog.setModal(true);
		jConfigDialog.setResizable(false);
		// 645 by 520 is the size for all sections; the menu handlers resize the dialog for the
		// single section they show.
		jConfigDialog.setSize(645,520);
		jConfigDialog.setLayout(new GridBagLayout());
		jConfigDialog.add(jTipoFirmaPanel, TipoFirmaPanelConstraints);
		jConfigDialog.add(jTSAPanel, TSAPanelConstraints);
		jConfigDialog.add(jProxyPanel, ProxyPanelConstraints);
		jConfigDialog.add(jTipoAlmacenCert, TipoAlmacenConstraints);
		jConfigDialog.add(jButtonAceptarConfig, ButtonAceptarConfigConstraints);
		jConfigDialog.add(jButtonCancelarConfig, ButtonCancelarConfigConstraints);
		
		GridBagConstraints CargandoLabelConstraints = new GridBagConstraints();
		CargandoLabelConstraints.gridx = 0;
		CargandoLabelConstraints.gridy = 0;
		CargandoLabelConstraints.anchor = GridBagConstraints.CENTER;
		jCargandoLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
		jCargandoLabel.setHorizontalAlignment(JLabel.CENTER);
		jCargandoLabel.setText(I18n.getResource("cliente.clidefirma.text4"));
		jPanelCargandoFirma.setLayout(new GridBagLayout());
		// Placed at y 84, just under the top banner, over the area where steps appear, so the
		// loading text covers it while a file or certificate is loaded.
		jPanelCargandoFirma.setBounds(0,84,650,310);
		jPanelCargandoFirma.add(jCargandoLabel, CargandoLabelConstraints);
	
		// Start menu buttons form one column in rows 0 to 3, each with weighty 0.3 so they share
		// the height; the first also has weightx 1 so the column takes the panel width.
		GridBagConstraints ButtonFirmarConstraints = new GridBagConstraints();
		ButtonFirmarConstraints.gridx = 0;
		ButtonFirmarConstraints.gridy = 0;
		ButtonFirmarConstraints.weightx = 1;
		ButtonFirmarConstraints.weighty = 0.3;
		ButtonFirmarConstraints.fill = GridBagConstraints.BOTH;
		ButtonFirmarConstraints.insets = new Insets (11, 1, 5, 1);
		// Each start button has a normal icon and a pressed icon from the graficos resources.
		jButtonFirmar.setIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_firmar_doc.png")));
		jButtonFirmar.setPressedIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_firmar_doc_over.png")));
		jButtonFirmar.setBackground (new Color (227, 226, 226));
		jButtonFirmar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonFirmarActionPerformed(evt);
			}
		});
		
		GridBagConstraints ButtonValidarFirmaConstraints = new GridBagConstraints();
		ButtonValidarFirmaConstraints.gridx = 0;
		ButtonValidarFirmaConstraints.gridy = 1;
		ButtonValidarFirmaConstraints.weighty = 0.3;
		ButtonValidarFirmaConstraints.fill = GridBagConstraints.BOTH;
		ButtonValidarFirmaConstraints.insets = new Insets (5, 1, 5, 1);
		jButtonValidarFirma.setIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_validar_doc.png")));
		jButtonValidarFirma.setPressedIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_validar_doc_over.png")));
		jButtonValidarFirma.setBackground(new Color (227, 226, 226));
		jButtonValidarFirma.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonValidarFirmaActionPerformed(evt);
			}
		});
		
		GridBagConstraints ButtonValidarCertificadoConstraints = new GridBagConstraints();
		ButtonValidarCertificadoConstraints.gridx = 0;
		ButtonValidarCertificadoConstraints.gridy = 2;
		ButtonValidarCertificadoConstraints.weighty = 0.3;
		ButtonValidarCertificadoConstraints.fill = GridBagConstraints.BOTH;
		ButtonValidarCertificadoConstraints.insets = new Insets (5, 1, 5, 1);
		jButtonValidarCertificado.setIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_validar_certificados.png")));
		jButtonValidarCertificado.setPressedIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_validar_certificados_over.png")));
		jButtonValidarCertificado.setBackground(new Color (227, 226, 226));
		jCargandoLabel.setHorizontalAlignment(JLabel.CENTER);
		jButtonValidarCertificado.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonValidarCertificadoActionPerformed(evt);
			}
		});
		
		GridBagConstraints ButtonConfiguracionConstraints = new GridBagConstraints();
		ButtonConfiguracionConstraints.gridx = 0;
		ButtonConfiguracionConstraints.gridy = 3;
		ButtonConfiguracionConstraints.weighty = 0.3;
		ButtonConfiguracionConstraints.insets = new Insets (5, 1, 12, 1);
		jButtonConfiguracion.setIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_configuracion.png")));
		jButtonConfiguracion.setPressedIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/bot_configuracion_over.png")));
		jButtonConfiguracion.setFocusable(true);
		jButtonConfiguracion.setBackground (new Color (227, 226, 226));
		
		jButtonConfiguracion.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonConfiguracionActionPerformed(evt);
			}
		});
		
		// The main banner spans x 0 to 250, so the button column starts at 260 and
		// leaves a 10-pixel gap.
		jBotonesPanel.setBounds(260, 0, 386, 452);
		jBotonesPanel.setLayout(new GridBagLayout());
		jBotonesPanel.add(jButtonFirmar, ButtonFirmarConstraints);
		jBotonesPanel.add(jButtonValidarFirma, ButtonValidarFirmaConstraints);
		jBotonesPanel.add(jButtonValidarCertificado, ButtonValidarCertificadoConstraints);
		jBotonesPanel.add(jButtonConfiguracion, ButtonConfiguracionConstraints);

		// The embedded configuration panel sits just under the top banner at y 78 and holds the
		// proxy, OCSP and store sections plus accept and cancel.
		jConfiguracionPanel.setBounds(5, 78, 645, 370);
		jConfiguracionPanel.setLayout(new GridBagLayout());
		jConfiguracionPanel.add(jProxyPanel, ProxyPanelConstraints);
		jConfiguracionPanel.add(jOCSPPanel, OCSPPanelConstraints);
		jConfiguracionPanel.add(jTipoAlmacenCert, TipoAlmacenConstraints);
		jConfiguracionPanel.add(jButtonAceptarConfig, ButtonAceptarConfigConstraints);
		jConfiguracionPanel.add(jButtonCancelarConfig, ButtonCancelarConfigConstraints);
		
		jButtonAnterior.setText(I18n.getResource("cliente.clidefirma.text27"));
		// Previous and next react to mouse presses and forward them to pasoActual.
		jButtonAnterior.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				jButtonAnteriorMousePressed(evt);
			}
		});
		
		jSeparator1.setForeground(new Color (255, 255, 255));
		jLabelPaso.setBackground(new Color (255, 255, 255));
		jLabelPaso.setFont(new Font("MS Sans Serif", Font.BOLD, 10));
		jLabelPaso.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelPaso.setVerticalAlignment(SwingConstants.BOTTOM);
		jLabelPaso.setMaximumSize(new Dimension(34, 12));
		jLabelPaso.setMinimumSize(new Dimension(34, 12));
		
		jSeparator2.setForeground(new Color (255, 255, 255));
		jButtonSiguiente.setText(I18n.getResource("cliente.clidefirma.text2"));
		jButtonSiguiente.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				jButtonSiguienteMousePressed(evt);
			}
		});

		// Not floatable, so the user cannot drag the toolbar out of its fixed position.
		jToolBarAntSig.setFloatable(false);
		// Fixed at y 400 across most of the window width; ponTextoBarra decides when it is
		// visible.
		jToolBarAntSig.setBounds(13, 400, 630, 30);
		jToolBarAntSig.add(jButtonAnterior);
		jToolBarAntSig.add(jSeparator1);
		jToolBarAntSig.add(jLabelPaso);
		jToolBarAntSig.add(jSeparator2);
		jToolBarAntSig.add(jButtonSiguiente);

		jBannerLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
		jBannerLabel.setIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/banner_superior.png")));
		// The top banner spans the full 660-pixel width and is 81 high, which is why steps start
		// at y 80 and the loading panel at y 84.
		jBannerLabel.setBounds(0,0,660,81);
		jMainBannerLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
		jMainBannerLabel.setIcon(new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/banner_menu_inicio.png")));
		// Side banner of the start menu, 250 wide and 452 high, the same height as the button
		// column beside it.
		jMainBannerLabel.setBounds(0,0,250,452);
		
		menuMenu.setText(I18n.getResource("cliente.clidefirma.text29"));
		menuMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				menuMenuActionPerformed(evt);
			}
		});
		
		menuPrincipalMenuItem.setText(I18n.getResource("cliente.clidefirma.text30"));
		// Returns to the start menu from any view.
		menuPrincipalMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				menuPrincipalMenuItemActionPerformed(evt);
			}
		});
		
		firmarMenuItem.setText(I18n.getResource("cliente.clidefirma.text31"));
		// Each task item goes through a MousePressed handler that calls inicializa before starting
		// its task.
		firmarMenuItem.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				firmarMenuItemMousePressed(evt);
			}
		});
		
		validarFirmaMenuItem.setText(I18n.getResource("cliente.clidefirma.text32"));
		validarFirmaMenuItem.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				validarFirmaMenuItemMousePressed(evt);
			}
		});
		
		validarCertificadoMenuItem.setText(I18n.getResource("cliente.clidefirma.text33"));
		validarCertificadoMenuItem.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				validarCertificadoMenuItemMousePressed(evt);
			}
		});
		
		configuracionMenuItem.setText(I18n.getResource("cliente.clidefirma.text69"));
		configuracionMenuItem.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				configuracionMenuItemMousePressed(evt);
			}
		});
		
		salirMenuItem.setText(I18n.getResource("cliente.clidefirma.text34"));
		salirMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				salirMenuItemActionPerformed(evt);
			}
		});
		
		menuMenu.add(menuPrincipalMenuItem);
		menuMenu.add(jSeparator4);
		menuMenu.add(firmarMenuItem);
		menuMenu.add(validarFirmaMenuItem);
		menuMenu.add(validarCertificadoMenuItem);
		menuMenu.add(jSeparator5);
		menuMenu.add(configuracionMenuItem);
		menuMenu.add(jSeparator3);
		menuMenu.add(salirMenuItem);
		jMenuBar1.add(menuMenu);
		
		// Menú de configuración: se construye pero no se añade a la barra de menús
		configMenu.setText(I18n.getResource("cliente.clidefirma.text10"));
		// Each of these three items opens jConfigDialog showing only one section with its own
		// title and size.
		configItemRed.setText(I18n.getResource("cliente.clidefirma.text58"));
		configItemRed.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				configItemRedMousePressed(evt);
			}
		});
		configItemSeguridad.setText(I18n.getResource("cliente.clidefirma.text59"));
		configItemSeguridad.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				configItemSeguridadMousePressed(evt);
			}
		});
		configItemPerfil.setText(I18n.getResource("cliente.clidefirma.text67"));
		configItemPerfil.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				configItemPerfilMousePressed(evt);
			}
		});
		configMenu.add(configItemRed);
		configMenu.add(configItemSeguridad);
		configMenu.add(configItemPerfil);

		ayudaMenu.setText(I18n.getResource("cliente.clidefirma.text35"));
		mostrarMenuItem.setText(I18n.getResource("cliente.clidefirma.text36"));
		mostrarMenuItem.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				try {
		    			// Opens the help document with the desktop's associated application; any
		    			// failure is logged and reported in an error dialog with the file name and
		    			// message.
		    			Desktop.open(new File(fichAyuda));
		    		} catch (Throwable e) {
				    	logger.error(I18n.getResource("cliente.ayuda.text1")+" " + e.getCause());
				    	JOptionPane.showMessageDialog(
   					 		acercaDeMenuItem.getTopLevelAncestor(), 
   					 		I18n.getResource("cliente.ayuda.text2") + " " + fichAyuda + "\n" + e.getMessage(), 
   					 		I18n.getResource("cliente.ayuda.text3"), 
   					 		JOptionPane.ERROR_MESSAGE);
				}
		   	}
		});
		acercaDeMenuItem.setText(I18n.getResource("cliente.clidefirma.text37"));
		acercaDeMenuItem.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// The about dialog is built fresh on every click: logo at the top, title text in
				// the centre and an accept button that disposes it.
				final JDialog dialog = new JDialog();
				JPanel borde = new JPanel();
				JPanel distr = new JPanel();
				
				dialog.setTitle(I18n.getResource("cliente.clidefirma.text51"));
				dialog.setModal(true);
				
				ImageIcon logo = new ImageIcon(getClass().getResource("/es/calteto/firmaJava/cliente/graficos/LogoAcercaDe.png"));
				JButton aceptar = new JButton(I18n.getResource("cliente.clidefirma.text17"));
				borde.add(aceptar);
				distr.setLayout(new FlowLayout(FlowLayout.CENTER));
				dialog.setLayout(new BorderLayout());
				dialog.add(new JLabel(logo),BorderLayout.NORTH);
				distr.add(new JLabel(I18n.getResource("cliente.clidefirma.text51")));
				aceptar.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						if (dialog != null)
						{
							dialog.dispose();
						}
					}
				});
				dialog.add(distr,BorderLayout.CENTER);
				dialog.add(borde,BorderLayout.SOUTH);
				dialog.setResizable(false);
				// pack sizes the dialog to its contents so the centring below can use getWidth and
				// getHeight.
				dialog.pack();
				// situamos la ventana en el centro de la pantalla
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				// Centres on the screen: a 400 by 300 dialog on a 1920 by 1080 screen is placed at
				// 760, 390.
				dialog.setLocation(screenSize.width/2-dialog.getWidth()/2 , screenSize.height/2-dialog.getHeight()/2);
				dialog.setVisible(true);
				aceptar.requestFocus();
			}
		});
		ayudaMenu.add(mostrarMenuItem);
		ayudaMenu.add(acercaDeMenuItem);
		jMenuBar1.add(ayudaMenu);
		
		// Closing the window ends the JVM, the same as the exit menu item.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle(I18n.getResource("cliente.clidefirma.text23"));
		setResizable(false);
		setJMenuBar(jMenuBar1);
		// With no layout manager, every child is placed by the setBounds values given above.
		getContentPane().setLayout(null);
		getContentPane().remove(jBannerLabel);
		getContentPane().add(jBotonesPanel);
		getContentPane().add(jPanelCargandoFirma);
		// The loading panel and step toolbar are added once here and only shown or hidden later;
		// the top banner is added by each task method.
		getContentPane().add(jToolBarAntSig);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 660 by 500 frame: on a 1366 by 768 screen it is placed at 353, 134.
		setBounds((screenSize.width - 660)/2 , (screenSize.height - 500)/2 , 660 , 500);
	}
    
    /**
     * Fills the description pane from the combo index, using the order set in initComponents;
     * index -1 means nothing is selected and leaves the pane unchanged. Every description gets a
     * trailing newline.
     */
    private void jTipoFirmaComboBoxActionPerformed(ActionEvent evt) {
		JComboBox jCombo = (JComboBox)evt.getSource();
		if (jCombo.getSelectedIndex() == -1) {
			return;
		}
		String descripcionTipoSeleccionado;
			
		switch (jTipoFirmaComboBox.getSelectedIndex()) {
			case 0:
				descripcionTipoSeleccionado = I18n.getResource("cliente.clidefirma.text60");
				break;
			case 1:
				descripcionTipoSeleccionado = I18n.getResource("cliente.clidefirma.text61");
				break;
			case 2:
				descripcionTipoSeleccionado = I18n.getResource("cliente.clidefirma.text62");
				break;
			case 3:
				descripcionTipoSeleccionado = I18n.getResource("cliente.clidefirma.text63");
				break;
			default:
				descripcionTipoSeleccionado = "";
		}
		descripcionTipoSeleccionado += "\n";
		jTipoFirmaDescripcionPane.setText(descripcionTipoSeleccionado);
	}
    
    /**
     * Hides the dialog and returns to the start menu; nothing has been written to the fields or to
     * Configuracion, so the next settings screen reloads the stored values.
     */
    private void jButtonCancelarConfigActionPerformed(ActionEvent evt) {
    	this.jConfigDialog.setVisible(false);
    	this.inicializa();
    }

    /**
     * Validates the input, then copies it into the fields and Configuracion and saves. Checks run
     * in order: OCSP server, time-stamp server, proxy server and port, proxy user; the first
     * failure shows a message and returns, leaving the screen open with nothing stored. Boolean
     * options are written as 'S' or 'N' because the properties file holds text.
     */
    private void jButtonAceptarConfigActionPerformed(ActionEvent evt) {
        // OCSP
        String ocspCheckBox = null;
        String tsCheckBox = null;
        // proxy. Son booleanas pero recogidas como texto en el fichero de properties
        String prCheckBox = null;
        String prAuthCheckbox = null;
        // Texto del servidor de ocsp
        String serverOCSPTemp = null;
        // Texto del servidor de autoridad de fecha
        String serverTSATemp = null;
        // Datos de proxy
        String serverProxyTemp = null;
        String portProxyTemp = null;
        String userTemp = null;
        String passTemp = null;

        // The proxy section is visible on the embedded panel and the proxy-only dialog. When it is
        // hidden, as on the security and store dialogs, the else branch below stores the signature
        // type instead of proxy values.
        boolean isNetConfig = this.jProxyPanel.isVisible();

        // OCSP
        serverOCSPTemp = jServidorOCSPTextField.getText();

        if (jOCSPCheckBox.isSelected()) {
            // A server made only of spaces counts as missing because the text is trimmed before
            // comparing.
            if (serverOCSPTemp==null || serverOCSPTemp.trim().equals("")) {
            	JOptionPane.showMessageDialog(jConfigDialog, I18n.getResource("cliente.clidefirma.text38"), I18n.getResource("cliente.clidefirma.text9"), JOptionPane.INFORMATION_MESSAGE);
            	return;
            } else {
                ocspCheckBox = "S";
            }
        } else {
            ocspCheckBox = "N";
        }

        // TSA
        serverTSATemp = jServidorSelloTiempoTextField.getText();

        if (jSelloTiempoCheckBox.isSelected()) {
            if (serverTSATemp==null || serverTSATemp.trim().equals("")) {
            	JOptionPane.showMessageDialog(jConfigDialog, I18n.getResource("cliente.clidefirma.text39"), I18n.getResource("cliente.clidefirma.text9"), JOptionPane.INFORMATION_MESSAGE);
                return;
            } else {
                tsCheckBox = "S";
            }
        } else {
            tsCheckBox = "N";
        }

        // Proxy
        serverProxyTemp = jServidorProxyTextField.getText();
        portProxyTemp = jPuertoTextField.getText();
        userTemp = jProxyUserTextField.getText();
        // getPassword returns a char array, turned into a String so it can be stored like the
        // other values.
        passTemp = new String(jProxyPassword.getPassword());

        if (jProxyCheckBox.isSelected()){
            if (serverProxyTemp==null || serverProxyTemp.trim().equals("")){
            	JOptionPane.showMessageDialog(jConfigDialog, I18n.getResource("cliente.clidefirma.text40"), I18n.getResource("cliente.clidefirma.text9"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            try {
            	// The port is checked only by parsing: '8080' passes, while '80a' shows the error
            	// and returns.
            	Integer.parseInt(portProxyTemp);
            	prCheckBox = "S";
            }
            catch (Exception e){
            	JOptionPane.showMessageDialog(jConfigDialog, I18n.getResource("cliente.clidefirma.text41"), I18n.getResource("cliente.clidefirma.text42"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else{
            prCheckBox = "N";
            // With the proxy off, a bad or empty port is replaced by '80', so the parseInt in the
            // save branch below always gets a number.
            try {
            	Integer.parseInt(portProxyTemp);
            }
            catch (Exception e){
            	portProxyTemp = "80";
            }
        }
        
        // Only the user name is required for authentication; an empty password is accepted.
        if (jProxyAuthCheckBox.isSelected()){
            if (userTemp==null || userTemp.trim().equals("")){
                JOptionPane.showMessageDialog(jConfigDialog, I18n.getResource("cliente.clidefirma.text57"), I18n.getResource("cliente.clidefirma.text9"), JOptionPane.INFORMATION_MESSAGE);
                return;
            } else{
                prAuthCheckbox = "S";
            }
        } else{
            prAuthCheckbox = "N";
        }

        if (isNetConfig){
        	// guardamos los cambios de Proxy en caso de que hayan sido solicitados
        	this.isProxy = jProxyCheckBox.isSelected();
        	this.isProxyAuth = jProxyAuthCheckBox.isSelected();
        	this.proxyServer = serverProxyTemp;
        	// The port text here either passed the parse check above or was replaced by '80'.
        	this.proxyPort = Integer.parseInt(portProxyTemp);
        	this.proxyUser = userTemp;
        	this.proxyPass = passTemp;
        	
        	configuracion.setValor("isProxy", prCheckBox);
        	configuracion.setValor("proxyServerURL", serverProxyTemp);
        	configuracion.setValor("proxyPortNumber", portProxyTemp);
        	configuracion.setValor("isProxyAuth", prAuthCheckbox);
        	configuracion.setValor("proxyUser", userTemp);
        	configuracion.setValor("proxyPass", passTemp);
        	
        	// guardamos los cambios de OCSP y TSA en caso de que hayan sido solicitados
        	this.isOCSP = jOCSPCheckBox.isSelected();
        	this.isTSA = jSelloTiempoCheckBox.isSelected();
        	this.ocspServer = serverOCSPTemp;
        	this.tsaServer = serverTSATemp;
        } else {
	    	this.isOCSP = jOCSPCheckBox.isSelected();
        	this.isTSA = jSelloTiempoCheckBox.isSelected();
        	this.ocspServer = serverOCSPTemp;
        	this.tsaServer = serverTSATemp;
        	
        	// Tomo el tipo de firma seleccionada en el desplegable
        	// del panel de Tipo de Firma y lo almaceno en las propiedades.
        	this.tipoFirmaXades = EnumFormatoFirma.XAdES_BES;
        	switch (jTipoFirmaComboBox.getSelectedIndex()) {
        		case 0:
        			this.firmaPkcs7 = true;
        			this.tipoFirmaXades = EnumFormatoFirma.XAdES_BES;
        			break;
        		case 1:
        			this.firmaPkcs7 = false;
        			this.tipoFirmaXades = EnumFormatoFirma.XAdES_BES;
        			break;
        		case 2:
        			this.firmaPkcs7 = false;
        			this.tipoFirmaXades = EnumFormatoFirma.XAdES_T;
        			break;
        		case 3:
        			this.firmaPkcs7 = false;
        			this.tipoFirmaXades = EnumFormatoFirma.XAdES_XL;
        			break;
        		default:
        			this.firmaPkcs7 = false;
        			this.tipoFirmaXades = EnumFormatoFirma.XAdES_BES;
        	}
        	// The format, the pkcs7 flag and the time-stamp flag and server are written only from
        	// this branch.
        	configuracion.setFormatoXades(tipoFirmaXades);
        	configuracion.setValor("pkcs7",(this.firmaPkcs7 ? "S" : "N"));
        	configuracion.setValor("addTSA", tsCheckBox);
        	configuracion.setValor("timeStampServerURL", serverTSATemp);
			logger.debug("[SignXml.Properties] FormatoXades-> " + this.tipoFirmaXades.toString());
        }
        // The OCSP flag and server are written for every configuration screen.
        configuracion.setValor("validateOCSP", ocspCheckBox);
        configuracion.setValor("OCSPserverURL", serverOCSPTemp);

        // Perfil de Mozilla
        this.isMozilla = this.jRadioMozilla.isSelected();
        if (this.isMozilla) {
        	// Backslashes become forward slashes, so 'C:\perfil' is stored as 'C:/perfil'; the
        	// field is updated so the user sees the stored form.
        	this.rutaProfileMozilla = cambiaSeparadorDir(jPerfilTextField.getText());
        	this.jPerfilTextField.setText(this.rutaProfileMozilla);
        	configuracion.setValor("rutaProfileMozilla", this.rutaProfileMozilla);
        }
        configuracion.setValor("almacenCerts", (this.isMozilla ? "MOZILLA" : "IEXPLORER"));
        
        try {
            // The configuration is saved before the format check; when the check fails, its
            // warning is shown and the method returns with the screen still open.
            configuracion.guardarConfiguracion();
            if (!this.configuracionFirmaValida()) {
				return;
			}
        } catch (IOException e) {
            // A save failure shows an error, after which the screen is closed and the start menu
            // restored as on success.
            JOptionPane.showMessageDialog(jConfigDialog, I18n.getResource("cliente.clidefirma.text47"), I18n.getResource("cliente.clidefirma.text46"), JOptionPane.ERROR_MESSAGE);
        }
        jConfigDialog.setVisible(false);
        this.inicializa();
    }
    
    /**
     * Modifica el separador de directorios por el utilizado en Linux
     * @param original Ruta original a modificar
     */
    private static String cambiaSeparadorDir(String original) {
	    // original must not be null since replace is called on it. Example: 'C:\dir\perfil' gives
	    // 'C:/dir/perfil'.
	    return original.replace("\\", "/");
	}

    private void jSelloTiempoCheckBoxStateChanged(ChangeEvent evt) {
    	// The time-stamp server label and field are enabled while the box is checked and disabled
    	// otherwise.
    	if(jSelloTiempoCheckBox.isSelected()){
        	jSelloTiempoCheckBox.setSelected(true);
        	jSelloTiempoServidorLabel.setEnabled(true);
        	jServidorSelloTiempoTextField.setEnabled(true);
        } else {
        	jSelloTiempoCheckBox.setSelected(false);
        	jSelloTiempoServidorLabel.setEnabled(false);
        	jServidorSelloTiempoTextField.setEnabled(false);
        }
    }

    private void jOCSPCheckBoxStateChanged(ChangeEvent evt) {
        // The OCSP server label and field follow the checkbox in the same way.
        if(jOCSPCheckBox.isSelected()){
        	jOCSPCheckBox.setSelected(true);
        	jOCSPServidorLabel.setEnabled(true);
        	jServidorOCSPTextField.setEnabled(true);
        } else {
        	jOCSPCheckBox.setSelected(false);
        	jOCSPServidorLabel.setEnabled(false);
        	jServidorOCSPTextField.setEnabled(false);
        }
    }
    
    private void jProxyCheckBoxStateChanged(ChangeEvent evt) {
        // Checking enables the server, port and authentication box; user and password follow only
        // if authentication is already checked. Unchecking disables all proxy widgets, the
        // authentication ones included.
        if(jProxyCheckBox.isSelected()){
        	jProxyCheckBox.setSelected(true);
        	jDireccionProxyLabel.setEnabled(true);
        	jPuertoProxyLabel.setEnabled(true);
        	jServidorProxyTextField.setEnabled(true);
        	jPuertoTextField.setEnabled(true);
        	jProxyAuthCheckBox.setEnabled(true);
        	if(jProxyAuthCheckBox.isSelected()){
        		lblProxyUser.setEnabled(true);
	        	lblProxyPass.setEnabled(true);
	        	jProxyUserTextField.setEnabled(true);
	        	jProxyPassword.setEnabled(true);
        	}
        } else {
        	jProxyCheckBox.setSelected(false);
        	jDireccionProxyLabel.setEnabled(false);
        	jPuertoProxyLabel.setEnabled(false);
        	jServidorProxyTextField.setEnabled(false);
        	jPuertoTextField.setEnabled(false);
        	jProxyAuthCheckBox.setEnabled(false);
        	lblProxyUser.setEnabled(false);
        	lblProxyPass.setEnabled(false);
        	jProxyUserTextField.setEnabled(false);
        	jProxyPassword.setEnabled(false);
        }
    }
    
    // Habilita/Deshabilita campo Perfil de Mozilla
    private void jRadioMozillaStateChanged(ChangeEvent evt) {
    	// The Windows radio has no listener of its own; because both radios share a ButtonGroup,
    	// choosing Windows deselects Mozilla and reaches this method as well.
    	if (jRadioMozilla.isSelected()) {
	    	jLabelPerfil.setEnabled(true);
	    	jPerfilTextField.setEnabled(true);
	    	jButtonAyudaPerfil.setEnabled(true);
    	} else {
    		jLabelPerfil.setEnabled(false);
    		jPerfilTextField.setEnabled(false);
    		jButtonAyudaPerfil.setEnabled(false);
    	}
    }
    
    // Manipula el panel de Perfil en modo de sólo carga
    private void configItemPerfilMousePressed(MouseEvent evt) {
     	// Loads the store choice and path into the store section, hides the other sections and
     	// shows jConfigDialog at 510 by 220. The values come from the fields, not from a fresh
     	// read of Configuracion.
     	this.jPerfilTextField.setText(this.rutaProfileMozilla);
        if (this.isMozilla) {
    		this.jRadioMozilla.setSelected(true);
    		this.jRadioWindows.setSelected(false);
    		jLabelPerfil.setEnabled(true);
	    	jPerfilTextField.setEnabled(true);
	    	jButtonAyudaPerfil.setEnabled(true);
    	} else {
    		this.jRadioMozilla.setSelected(false);
    		this.jRadioWindows.setSelected(true);
        	jLabelPerfil.setEnabled(false);
    		jPerfilTextField.setEnabled(false);
    		jButtonAyudaPerfil.setEnabled(false);
    	}
        jTipoAlmacenCert.setVisible(true);
        this.jProxyPanel.setVisible(false);
        this.jOCSPPanel.setVisible(false);
        this.jTSAPanel.setVisible(false);
        this.jTipoFirmaPanel.setVisible(false);
        
        this.jConfigDialog.setTitle(I18n.getResource("cliente.clidefirma.text67"));
        this.jConfigDialog.setSize(510,220);
        this.jConfigDialog.setLocationRelativeTo(jButtonAceptarConfig);
        // Focus is placed on the cancel button whenever the dialog appears.
        this.jConfigDialog.addComponentListener(new ComponentAdapter() {
            @Override
			public void componentShown(ComponentEvent ce) {
                jButtonCancelarConfig.requestFocusInWindow();
            }
        });
        // Blocks here until the modal dialog is hidden by accept or cancel.
        this.jConfigDialog.setVisible(true);
    }
    
    // Habilita/Deshabilita campos de autenticación en el PROXY
    private void jProxyAuthCheckBoxStateChanged(ChangeEvent evt) {
        // The user and password widgets follow the authentication box.
        if(jProxyAuthCheckBox.isSelected()){
        	lblProxyUser.setEnabled(true);
        	lblProxyPass.setEnabled(true);
        	jProxyUserTextField.setEnabled(true);
        	jProxyPassword.setEnabled(true);
        } else {
        	lblProxyUser.setEnabled(false);
        	lblProxyPass.setEnabled(false);
        	jProxyUserTextField.setEnabled(false);
        	jProxyPassword.setEnabled(false);
        }
    }

    /**Obtiene datos de proxy de los properties
     * 
     */
    private void configItemRedMousePressed(MouseEvent evt) {
        //Datos Proxy
        this.isProxy = false;
        // Reads the proxy values from Configuracion, fills and enables the proxy widgets as
        // comienzaConfiguracion does, then shows jConfigDialog with only the proxy section.
        if(configuracion.comparar("isProxy")){
        	this.isProxy = true;
        }
        String proxyServerURL = configuracion.getValor("proxyServerURL");
        if(proxyServerURL != null){
		this.proxyServer = proxyServerURL;
	}
        String proxyPortNumber = configuracion.getValor("proxyPortNumber");
        if(proxyPortNumber != null){
			try {
				this.proxyPort = Integer.parseInt(proxyPortNumber);
			} catch (Exception e) {
				logger.info("El dato recibido del puerto proxy contiene caracteres diferentes a números. Se iguala a 8080");
				this.proxyPort = 0;
			}
		}
        this.isProxyAuth = false;
        if(configuracion.comparar("isProxyAuth")){
        	this.isProxyAuth = true;
        }
        String proxyUserTemp = configuracion.getValor("proxyUser");
        if(proxyUserTemp != null){
		this.proxyUser = proxyUserTemp;
	}
        String proxyPassTemp = configuracion.getValor("proxyPass");
        if(proxyPassTemp != null){
		this.proxyPass = proxyPassTemp;
	}
        
        this.jServidorProxyTextField.setText(this.proxyServer);
        this.jPuertoTextField.setText(String.valueOf(this.proxyPort));
        this.jProxyUserTextField.setText(this.proxyUser);
        this.jProxyPassword.setText(this.proxyPass);
        if(this.isProxy){
        	this.jProxyCheckBox.setSelected(true);
        	this.jDireccionProxyLabel.setEnabled(true);
        	this.jPuertoProxyLabel.setEnabled(true);
        	this.jServidorProxyTextField.setEnabled(true);
        	this.jPuertoTextField.setEnabled(true);
        	if(this.isProxyAuth){
        		this.jProxyAuthCheckBox.setSelected(true);
            	this.lblProxyUser.setEnabled(true);
            	this.lblProxyPass.setEnabled(true);
            	this.jProxyUserTextField.setEnabled(true);
            	this.jProxyPassword.setEnabled(true);
        	} else {
            	this.lblProxyUser.setEnabled(false);
            	this.lblProxyPass.setEnabled(false);
            	this.jProxyUserTextField.setEnabled(false);
            	this.jProxyPassword.setEnabled(false);
            }
        } else {
        	this.jProxyCheckBox.setSelected(false);
        	this.jDireccionProxyLabel.setEnabled(false);
        	this.jPuertoProxyLabel.setEnabled(false);
        	this.jServidorProxyTextField.setEnabled(false);
        	this.jPuertoTextField.setEnabled(false);
        	this.jProxyAuthCheckBox.setEnabled(false);
        	this.lblProxyUser.setEnabled(false);
        	this.lblProxyPass.setEnabled(false);
        	this.jProxyUserTextField.setEnabled(false);
        	this.jProxyPassword.setEnabled(false);
        }
        this.jProxyPanel.setVisible(true);
        
        // Ocultamos los paneles de OCSP, TSA, tipo de firma y almacén, para que sólo se vea
        // el panel de Proxy.
        this.jOCSPPanel.setVisible(false);
        this.jTSAPanel.setVisible(false);
        this.jTipoFirmaPanel.setVisible(false);
        this.jTipoAlmacenCert.setVisible(false);
        
        // Se modifica el título a la ventana de configuración para que le quede claro
        // al usuario de qué trata la ventana.
        this.jConfigDialog.setTitle(I18n.getResource("cliente.clidefirma.text10")+" "+
        		"-"+" "+
        		I18n.getResource("cliente.clidefirma.text58"));
        // 645 by 270 fits the proxy section alone; the dialog is placed relative to the sign
        // button.
        this.jConfigDialog.setSize(645,270);
        this.jConfigDialog.setLocationRelativeTo(jButtonFirmar);
        this.jConfigDialog.addComponentListener(new ComponentAdapter() {
            @Override
			public void componentShown(ComponentEvent ce) {
                jButtonCancelarConfig.requestFocusInWindow();
            }
        });
        this.jConfigDialog.setVisible(true);
    }
    private void configItemSeguridadMousePressed(MouseEvent evt) {
        // Datos OCSP
        this.isOCSP = false;
        // Loads the OCSP and time-stamp settings and the signature type into the security dialog,
        // which then shows only the OCSP section.
        if(configuracion.comparar("validateOCSP")){
            this.isOCSP = true;
        }
        String OCSPserverURL = configuracion.getValor("OCSPserverURL");
        if(OCSPserverURL != null) {
            this.ocspServer = OCSPserverURL;
        }
        
        // Datos TSA
        this.tipoFirmaXades = configuracion.getFormatoXades();
        this.isTSA = (this.tipoFirmaXades.compareTo(EnumFormatoFirma.XAdES_T)>=0);        
        this.isTSA = false;
        if (configuracion.comparar("addTSA")) {
            this.isTSA = true;
        }
        String timeStampServerURL = configuracion.getValor("timeStampServerURL");
        if (timeStampServerURL != null) {
            this.tsaServer = timeStampServerURL;
        }
        
        // Ponemos los campos de configuración relativo a OCSP y TSA con los
        // datos obtenidos de properties.
        this.jServidorOCSPTextField.setText(this.ocspServer);
        if(this.isOCSP){
        	this.jOCSPCheckBox.setSelected(true);
        	this.jOCSPServidorLabel.setEnabled(true);
        	this.jServidorOCSPTextField.setEnabled(true);
        	String textServOCSP = this.jServidorOCSPTextField.getText();
	    	textServOCSP = textServOCSP.toUpperCase().trim();
			if (!Configuracion.isEmpty(textServOCSP)) {
				if (textServOCSP.equals("MULTIPLE"))
				{
					this.jServidorOCSPTextField.setEditable(false);
				}
			}
        } else {
			this.jOCSPCheckBox.setSelected(false);
        	this.jOCSPServidorLabel.setEnabled(false);
        	this.jServidorOCSPTextField.setEnabled(false);
        }
        this.jServidorSelloTiempoTextField.setText(this.tsaServer);
        // The time-stamp widgets are set to match the stored 'addTSA' value.
        if(this.isTSA){
        	this.jSelloTiempoCheckBox.setSelected(true);
        	this.jSelloTiempoServidorLabel.setEnabled(true);
        	this.jServidorSelloTiempoTextField.setEnabled(true);
        } else {
			this.jSelloTiempoCheckBox.setSelected(false);
        	this.jSelloTiempoServidorLabel.setEnabled(false);
        	this.jServidorSelloTiempoTextField.setEnabled(false);
        }
        // Seleccionamos el tipo de Firma adecuado, previamente consiltado 
        // el archivo de properties.
        if (firmaPkcs7) {
        	// Index follows the order from initComponents: PKCS#7 gives 0; otherwise 1 for
        	// XAdES_BES, 2 for XAdES_T and 3 for any other format ordered after XAdES_BES, so
        	// XAdES_XL gives 3. Each setSelectedIndex call fires the combo listener, which
        	// refreshes the description.
        	this.jTipoFirmaComboBox.setSelectedIndex(0);
        } else {
        	this.jTipoFirmaComboBox.setSelectedIndex(1);
        	if (tipoFirmaXades.compareTo(EnumFormatoFirma.XAdES_BES)>0) {
        		if (tipoFirmaXades.compareTo(EnumFormatoFirma.XAdES_T)==0) {
            		this.jTipoFirmaComboBox.setSelectedIndex(2);
        		} else {
            		this.jTipoFirmaComboBox.setSelectedIndex(3);
        		}
        	}
		}
        
        // Ocultamos el panel de Proxy y el de TSA, para que sólo se vea
        // el panel de OCSP.
        this.jProxyPanel.setVisible(false);
        this.jOCSPPanel.setVisible(true);
        this.jTSAPanel.setVisible(false);
        this.jTipoFirmaPanel.setVisible(false);
        this.jTipoAlmacenCert.setVisible(false);
        
        // Se modifica el título a la ventana de configuración para que le quede claro
        // al usuario de qué trata la ventana.
        this.jConfigDialog.setTitle(I18n.getResource("cliente.clidefirma.text10")+" "+
        		"-"+" "+
        		I18n.getResource("cliente.clidefirma.text59"));
        // 645 by 180 fits the OCSP section alone.
        this.jConfigDialog.setSize(645,180);
        this.jConfigDialog.setLocationRelativeTo(jButtonFirmar);
        this.jConfigDialog.addComponentListener(new ComponentAdapter() {
            @Override
			public void componentShown(ComponentEvent ce) {
                jButtonCancelarConfig.requestFocusInWindow();
            }
        });
        this.jConfigDialog.setVisible(true);
    }

    private void jButtonConfiguracionActionPerformed(ActionEvent evt) {
    	// Start-menu buttons are pressed while the start menu is showing, so they go straight to
    	// their task without calling inicializa.
    	comienzaConfiguracion();
    }

    private void jButtonValidarCertificadoActionPerformed(ActionEvent evt) {
    	comienzaValidarCertificado();
    }
    
    private void jButtonValidarFirmaActionPerformed(ActionEvent evt) {
    	// null makes comienzaValidaFirma ask the user for the file.
    	comienzaValidaFirma(null);
    }

    private void jButtonFirmarActionPerformed(ActionEvent evt) {
    	comienzaFirma();
    }
    
    private static void menuMenuActionPerformed(ActionEvent evt) {
    }

    private void menuPrincipalMenuItemActionPerformed(ActionEvent evt) {
    	inicializa();
    }

    private void validarFirmaMenuItemMousePressed(MouseEvent evt) {
    	// Menu items work from any view, so inicializa clears the current step or panel before the
    	// task starts.
    	inicializa();
    	comienzaValidaFirma(null);
    }

    private void validarCertificadoMenuItemMousePressed(MouseEvent evt) {
    	inicializa();
    	comienzaValidarCertificado();
    }
    
    private void menuMenuItemMousePressed(MouseEvent evt) {
    	inicializa();
    }

    private void firmarMenuItemMousePressed(MouseEvent evt) {
    	inicializa();
    	comienzaFirma();
    }
    
    private void configuracionMenuItemMousePressed(MouseEvent evt) {
   		inicializa();
   		comienzaConfiguracion();
   	}

    private static void salirMenuItemActionPerformed(ActionEvent evt) {
    	// Ends the JVM with status 0, as closing the window does.
    	System.exit(0);
    }

    private void jButtonAnteriorMousePressed(MouseEvent evt) {
    	// pasoActual is null on the start menu and configuration screens, so the press is then
    	// ignored.
    	if(pasoActual!=null)
    		pasoActual.anteriorPaso();
    }
    
    private void jButtonSiguienteMousePressed(MouseEvent evt) {
       	if(pasoActual!=null)
       		pasoActual.siguientePaso();
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(final String args[]) {
        // The frame is built on the event dispatch thread, as Swing requires, and its constructor
        // loads the configuration there before the window is shown.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ClienteDeFirma().setVisible(true);
            }
        });
    }
    
    // Variables declaration
    private JDialog jConfigDialog;
    private JCheckBox jOCSPCheckBox;
    private JLabel jOCSPServidorLabel;
    /**
     * Made read-only when the stored OCSP server is 'MULTIPLE'.
     */
    private JTextField jServidorOCSPTextField;
    private JCheckBox jSelloTiempoCheckBox;
    private JLabel jSelloTiempoServidorLabel;
    private JTextField jServidorSelloTiempoTextField;
    private JButton jButtonAceptarConfig;
    private JCheckBox jProxyCheckBox;
    private JCheckBox jProxyAuthCheckBox;
    private JLabel lblProxyUser;
    private JLabel lblProxyPass;
    private JTextField jProxyUserTextField;
    private JPasswordField jProxyPassword;
    private JLabel jDireccionProxyLabel;
    private JTextField jServidorProxyTextField;
    private JLabel jPuertoProxyLabel;
    private JTextField jPuertoTextField;
    private JButton jButtonCancelarConfig;
    /**
     * Index order fixed in initComponents: 0 PKCS-7, 1 XAdES-BES, 2 XAdES-T, 3 XAdES-XL.
     */
    private JComboBox<String> jTipoFirmaComboBox;
    private JTextPane jTipoFirmaDescripcionPane;
    private JOptionPane jOptionPane1;
    /**
     * Area showing the loading text while a file or certificate is being loaded.
     */
    private JPanel jPanelCargandoFirma;
    private JLabel jCargandoLabel;
    private JPanel jBotonesPanel;
    private JButton jButtonFirmar;
    private JButton jButtonValidarCertificado;
    private JButton jButtonConfiguracion;
    private JButton jButtonValidarFirma;
    private JToolBar jToolBarAntSig;
    private JButton jButtonAnterior;
    private JSeparator jSeparator1;
    private JLabel jLabelPaso;
    private JSeparator jSeparator2;
    private JButton jButtonSiguiente;
    /**
     * Full-width top banner of task screens, while jMainBannerLabel is the tall side banner of the
     * start menu; the task methods and inicializa swap between them.
     */
    private JLabel jBannerLabel;
    private JLabel jMainBannerLabel;
    private JMenuBar jMenuBar1;
    private JMenu menuMenu;
    private JMenuItem menuPrincipalMenuItem;
    private JSeparator jSeparator4;
    private JMenuItem firmarMenuItem;
    private JMenuItem validarFirmaMenuItem;
    private JMenuItem validarCertificadoMenuItem;
    private JMenuItem configuracionMenuItem;
    private JSeparator jSeparator3;
    private JMenuItem salirMenuItem;
    private JMenu configMenu;
    private JMenuItem configItemRed;
    private JMenuItem configItemSeguridad;
    private JMenu ayudaMenu;
    private JMenuItem mostrarMenuItem;
    private JMenuItem acercaDeMenuItem;
    /**
     * Configuration sections whose visibility the menu handlers toggle to build each settings
     * screen.
     */
    private JPanel jOCSPPanel;
    private JPanel jTSAPanel;
    private JPanel jProxyPanel;
    private JPanel jTipoFirmaPanel;
    private JPanel jConfiguracionPanel;
    private JSeparator jSeparator5;
    private JMenuItem configItemPerfil;
    private JPanel jTipoAlmacenCert;		
    // Perfil de Mozilla
	private ButtonGroup grupoExpMoz;
	private JRadioButton jRadioWindows;
	private JRadioButton jRadioMozilla;
	private JLabel jLabelPerfil;
	private JButton jButtonAyudaPerfil;
	private JTextField jPerfilTextField;
    // End of variables declaration
}

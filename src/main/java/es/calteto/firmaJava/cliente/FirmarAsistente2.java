package es.calteto.firmaJava.cliente;

import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import es.calteto.firmaJava.libreria.pkcs7.ValidaTarjeta;
import es.calteto.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;
import es.calteto.firmaJava.libreria.xades.InterfazFirma;
import es.calteto.firmaJava.libreria.xades.errores.FirmaXMLError;
import es.calteto.firmaJava.ocsp.RespuestaOCSP;

import java.awt.Component;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Paso del asistente de firma, diseñado para mostrar los certificados disponibles y permitir seleccionar uno de ellos.
 */
public class FirmarAsistente2 extends javax.swing.JPanel implements PasoAsistente, ConstantesCliente {
    
    /** Logger de la clase. */
    static Log logger = LogFactory.getLog(FirmarAsistente2.class);

    /** Aplicación cliente a la que pertenece el paso. */
    private ClienteDeFirma cliente = null;
    /** Certificados mostrados en pantalla. */
    private Vector listCertificates = null;
    /** Certificado seleccionado. */
    private X509Certificate cert = null;
    /** Objeto que obtiene los certificados. */
    private ValidaTarjeta vt = null;
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT1 = "cliente.firasist2.text1";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT2 = "cliente.firasist2.text2";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT3 = "cliente.firasist2.text3";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT4 = "cliente.firasist2.text4";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT5 = "cliente.firasist2.text5";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT6 = "cliente.firasist2.text6";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT7 = "cliente.firasist2.text7";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT8 = "cliente.firasist2.text8";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT9 = "cliente.firasist2.text9";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT10 = "cliente.firasist2.text10";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT11 = "cliente.firasist2.text11";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT12 = "cliente.firasist2.text12";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT13 = "cliente.firasist2.text13";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT14 = "cliente.firasist2.text14";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT15 = "cliente.firasist2.text15";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS2_TEXT16 = "cliente.firasist2.text16";
    

    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS3_TEXT25 = "cliente.firasist3.text25";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS3_TEXT26 = "cliente.firasist3.text26";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS3_TEXT27 = "cliente.firasist3.text27";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS3_TEXT28 = "cliente.firasist3.text28";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS3_TEXT29 = "cliente.firasist3.text29";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS3_TEXT30 = "cliente.firasist3.text30";
    /** Código que identifica el texto que se va a mostrar. */
    private static final String CLIENTE_FIRASIS3_TEXT32 = "cliente.firasist3.text32";

    /**
     * This key is used in validarCampos as both the message and the title for an expired
     * certificate.
     */
    private static final String CLIENTE_VALCERT1_TEXT23 = "cliente.valcert1.text23";

    /**
     * This key is used in validarCampos as both the message and the title for a certificate
     * that is not yet valid.
     */
    private static final String CLIENTE_VALCERT1_TEXT24 = "cliente.valcert1.text24";

    /** Cadena del formato de fecha */
    private static final String STR_DATE_FORMAT = "dd/MM/yyyy H:mm:ss.SSS";

    /** Cadena de texto utilizada para la depuración. */
    private static final String STR_CARGA_CERTIFICADOS = "Se cargan todos los certificados de: ";

    /** Cadena de texto utilizada para la depuración. */
    private static final String ERROR_CARGA_CERTIFICADOS = "Error al cargar la lista de certificados ";

    /** Cadena de texto utilizada para mostrar logs. */
    private static final String STR_FILTRO_CERTIFICADOS = "Se encuentra activado el filtro de certificados por emisor.";

    /** Cadena de texto utilizada para mostrar logs. */
    private static final String STR_MOSTRAR_EMISOR = "Se muestran s\u00f3lo los certificados correspondientes al emisor ";

    /** Mensaje de error al pasar al siguiente paso. */
    private static final String CLIENTE_FIRASIS_ERROR = "Se produjo un error al pasar siguiente paso: \n";

    /** Cadena de texto utilizada para mostrar logs. */
    private static final String CLIENTE_FIRMASIS_GUARDAR = "Guardando en: ";


    /**
     * Establece la instancia del cliente que se tiene.
     * @param client Instancia del cliente.
     */
    private void setCliente(final ClienteDeFirma client) {

        cliente = client;
        // The panel counts as the current step from construction on, so a later
        // cliente.remove(cliente.pasoActual) removes this panel.
        cliente.pasoActual = this;
        this.setOpaque(true);

    }

    /** Crea un nuevo formulario FirmarAsistente2.
     *
     * @param client Instancia del cliente de firma electrónica.
     * @throws Exception Si ocurre algún error al cargar los certificados.
     */
    public FirmarAsistente2(final ClienteDeFirma client) throws Exception {

        // setCliente must run first: it stores the client and makes this panel the current step,
        // and both initProperties and anteriorPaso rely on that.
        setCliente(client);
        initComponents();
        initProperties(client);

    }



    /**
     * Método que inicializa el componente.
     * @throws Exception Si ocurre algún error al cargar los certificados.
     * @param client Instancia del cliente de firma electrónica.
     */
    private void initProperties(final ClienteDeFirma client) throws Exception {

        jPanelCargando.setVisible(false);

        Vector listCertificatesTemp = null;

        // The PKCS#7 path reads certificates from the ValidaTarjeta key store; any other path
        // reads the store set in the configuration. vt is only set here, so it stays null for the
        // other path when passed to firmar.
        if (cliente.firmaPkcs7) {
            vt = new ValidaTarjeta(cliente);
            vt.setVisible(true);
            // The key store is read only after the ValidaTarjeta dialog has been shown and hidden
            // again.
            vt.setVisible(false);
            KeyStore keyStore = vt.getKeyStore();

            if (keyStore == null) {
                //El usuario ha cerrado el dialogo de PIN, sin meter nada, volvemos al primer asistente
                // As with an empty list, the constructor then fails, so no step 2 is added.
                this.anteriorPaso();
                throw new Exception();
            }

            //se crea una lista con solo los certificados que contienen la clave privada
            final Vector listCertificatesPk = new Vector();
            String alias = null;
            if (null != keyStore) {
                // obtenemos todo los nombres de alias de los certificados del almacén
                final Enumeration aliasesEnum = keyStore.aliases();

                // los recorremos
                while (aliasesEnum.hasMoreElements()) {
                    // obtenemos un alias
                    alias = (String) aliasesEnum.nextElement();
                    final X509Certificate certTemp = (X509Certificate) keyStore.getCertificate(alias);

                    try {
                        // The key returned here is not kept. Whether the call throws is the only
                        // thing that decides if the certificate is listed, and it is tried with a
                        // null password.
                        final PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                        // si no se produce un error al obtener la clave
                        // privada se inserta el certificado
                        listCertificatesPk.add(certTemp);

                    } catch (final Exception keyException) {
                        // si se produce un error al obtener la clave
                        // privada se registra el error
                        logger.error(keyException.getMessage());
                    }


                }

            }
            listCertificatesTemp = listCertificatesPk;
        } else {
            try {

                // Obtenemos el tipo de almacen a utilizar
                final EnumAlmacenCertificados almacen = client.configuracion.getAlmacenCertificados();

                if (logger.isDebugEnabled()) {
                    logger.debug(STR_CARGA_CERTIFICADOS + almacen.name());
                }

                final InterfazFirma si = UtilidadFirmaElectronica.getSignatureInstance(almacen);

                if (EnumAlmacenCertificados.ALMACEN_EXPLORER.equals(almacen)) {
                    // "My" is the Windows personal certificate store. Every other store type gets
                    // the Mozilla profile path from the configuration.
                    listCertificatesTemp = si.getAllCertificates("My");
                } else {
                    //Para Mozilla se pasa la ruta del Profile del usuario
                    listCertificatesTemp = si.getAllCertificates(client.configuracion
                            .getValor("rutaProfileMozilla"));
                }

            } catch (final FirmaXMLError ex) {
                // The error is shown, the wizard goes back to step 1 and the exception is
                // rethrown, so the constructor fails and the caller gets no instance of this step.
                JOptionPane.showMessageDialog(this, ex.getMessage(), I18n.getResource("cliente.clidefirma.text67"),
                    JOptionPane.ERROR_MESSAGE);
                this.anteriorPaso();
                throw ex;
            } catch (final Exception eex) {
                if (logger.isDebugEnabled()) {
                    logger.debug(ERROR_CARGA_CERTIFICADOS + eex.getMessage());
                }
                this.anteriorPaso();
                throw eex;
            }
        }
        // filtraDNIe runs on the list from either source, and it runs before the optional issuer
        // filter.
        listCertificatesTemp = UtilidadFirmaElectronica.filtraDNIe(listCertificatesTemp);
        // comprobamos si existe un "IssuerDN" en el fichero de configuración
        final String issuerDN = client.configuracion.getValor("IssuerDN");

        // A missing, empty or whitespace-only IssuerDN means no issuer filtering.
        if (issuerDN != null && !issuerDN.trim().equals("")) {

            logger.info(STR_FILTRO_CERTIFICADOS);
            logger.info(STR_MOSTRAR_EMISOR + issuerDN);

            listCertificates = UtilidadFirmaElectronica.filtraCertificados(listCertificatesTemp, issuerDN);
        }
        // si no se establece
        else {
            listCertificates = listCertificatesTemp;
        }

        // Creamos un Array de Strings con los nombres de las columnas
        final String[] columNames = new String[4];
        columNames[0] = I18n.getResource(CLIENTE_FIRASIS2_TEXT1);
        columNames[1] = I18n.getResource(CLIENTE_FIRASIS2_TEXT2);
        columNames[2] = I18n.getResource(CLIENTE_FIRASIS2_TEXT3);
        columNames[3] = I18n.getResource(CLIENTE_FIRASIS2_TEXT4);
        // The table row index is used directly as an index into listCertificates (here, on click
        // and in siguientePaso), so the model must keep the rows in list order.
        jTablaCertificados.setModel(new CertificadoModeloTabla(columNames, listCertificates));
        jTablaCertificados.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        // Cargamos el tree, primer elemento por defecto; si no hay certificados se lanza una excepción
        if (listCertificates.size() > 0) {
            // The first row is preselected so that cert is never null while certificates exist,
            // and the tree opens already filled.
            jTablaCertificados.setRowSelectionInterval(0, 0);
            cert = (X509Certificate) listCertificates.get(jTablaCertificados.getSelectedRow());
            final DefaultMutableTreeNode top = new DefaultMutableTreeNode(I18n.getResource(CLIENTE_FIRASIS2_TEXT5));
            jTreeDatosCertificados.setModel(new CertificadoModeloTree(top, cert));
        } else {
            // vaciamos el tree de la información generada
            jTreeDatosCertificados.setModel(new javax.swing.tree.DefaultTreeModel(null));
            JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_FIRASIS2_TEXT6),
                    I18n.getResource(CLIENTE_FIRASIS2_TEXT7), JOptionPane.INFORMATION_MESSAGE);
            // With no certificates the wizard returns to step 1, and the exception without a
            // message makes the constructor fail.
            this.anteriorPaso();
            throw new Exception();
        }
    }


    //-----------------------------------------------------------------------
    /**
     * Método que incializa los componentes.
     */
    private void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        jPanelCargando = new javax.swing.JPanel();
        jFirmandoLabel = new javax.swing.JLabel();
        jCertificadosPanel = new javax.swing.JPanel();
        jTablaCertificadosScrollPane = new javax.swing.JScrollPane();
        jTablaCertificados = new javax.swing.JTable();
        jTreeDatosCertificadosScrollPane = new javax.swing.JScrollPane();
        jTreeDatosCertificados = new javax.swing.JTree();

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
        jFirmandoLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 18));
        jFirmandoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jFirmandoLabel.setText(I18n.getResource(CLIENTE_FIRASIS2_TEXT8));
        jPanelCargando.setLayout(new java.awt.GridBagLayout());

        jPanelCargando.add(jFirmandoLabel, gridBagConstraints);

        final java.awt.GridBagConstraints tablaConstraints = new java.awt.GridBagConstraints();
        tablaConstraints.gridx = 0;
        tablaConstraints.gridy = 0;
        tablaConstraints.fill = java.awt.GridBagConstraints.BOTH;
        tablaConstraints.weightx = 1.0;
        // The 0.4 and 0.6 vertical weights give the table about 40% of the spare height and the
        // tree about 60%.
        tablaConstraints.weighty = 0.4;
        tablaConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        jTablaCertificados.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTablaCertificadosMouseClicked(evt);
            }
        });

        jTablaCertificadosScrollPane.setViewportView(jTablaCertificados);

        final java.awt.GridBagConstraints treeConstraints = new java.awt.GridBagConstraints();
        treeConstraints.gridx = 0;
        treeConstraints.gridy = 1;
        treeConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The tree has no weightx, but it shares the single column with the table, whose weightx
        // of 1.0 gives that column the spare width.
        treeConstraints.weighty = 0.6;
        treeConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        jTreeDatosCertificadosScrollPane.setViewportView(jTreeDatosCertificados);

        jCertificadosPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(I18n
                .getResource(CLIENTE_FIRASIS2_TEXT9)));
        jCertificadosPanel.setLayout(new java.awt.GridBagLayout());

        jCertificadosPanel.add(jTablaCertificadosScrollPane, tablaConstraints);

        jCertificadosPanel.add(jTreeDatosCertificadosScrollPane, treeConstraints);


        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 20, 10);
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        
        setLayout(new java.awt.GridBagLayout());
        // Both panels sit in the same cell (0,0). They overlap, and only one is visible at a time:
        // jPanelCargando is hidden in initProperties and shown in siguientePaso.
        add(jCertificadosPanel, gridBagConstraints);
        add(jPanelCargando, gridBagConstraints);
    }

    //----------------------------------------------------------------------



    /**
     * Método que controla el evento sobre la tabla de certificados. el evento se produce cuando se
     * hace click sobre un certificado.
     *
     * @param evt Evento generado.
     */
    private void jTablaCertificadosMouseClicked(java.awt.event.MouseEvent evt) {

        // A Ctrl+click on the selected row leaves no row and no certificate chosen.
        if (jTablaCertificados.getSelectedRow() < 0) {
            cert = null;
            return;
        }
        // Obtenemos el certificado seleccionado
        cert = (X509Certificate) listCertificates.get(jTablaCertificados.getSelectedRow());
        final DefaultMutableTreeNode top = new DefaultMutableTreeNode(I18n.getResource(CLIENTE_FIRASIS2_TEXT5));
        jTreeDatosCertificados.setModel(new CertificadoModeloTree(top, cert));
    }

    /**
     * Este método pasa el asistente al siguiente paso.
     */
    public void siguientePaso() {

        // If validation fails, the wizard stays on this step and nothing changes.
        if (!validarCampos()) {
            return;
        }
        // The certificate is re-read from the current table selection just before signing.
        cert = (X509Certificate) listCertificates.get(jTablaCertificados.getSelectedRow());

        // The signing work is queued with invokeLater so that the waiting panel and the wait
        // cursor set below can be painted first. The work itself still runs on the event dispatch
        // thread.
        Runnable doWorkRunnable = new Runnable() {
            public void run() {
                try {
                    // This step is removed before the next one is created. Every exit below,
                    // success or failure, leaves the client reset or showing step 3.
                    cliente.remove((Component) cliente.pasoActual);
                    // The chosen certificate is stored on the client before FirmarAsistente3 is
                    // created and firmar is called.
                    cliente.cert = cert;

                    FirmarAsistente3 fa3 = new FirmarAsistente3(cliente);

                    // The save dialog opens only once the waiting panel is on screen.
                    String[] pathFirma = obtenerPathFinal();
                    boolean firmaCorrecta = fa3.firmar(vt, pathFirma[0], pathFirma[1]);

                    // If signing fails, the client is reset and step 3 is never added.
                    if (!firmaCorrecta) {
                        cliente.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                        cliente.inicializa();
                        return;
                    }

                    cliente.pasoActual = fa3;
                    cliente.add(fa3);

                    // Absolute bounds, placed at y=80 like step 1 but with a smaller size.
                    fa3.setBounds(0, 80, 540, 290);
                    fa3.setVisible(true);
                    fa3.repaint();
                    cliente.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                    cliente.ponTextoBarra(I18n.getResource(CLIENTE_FIRASIS2_TEXT10),
                                          I18n.getResource(CLIENTE_FIRASIS2_TEXT11),
                                          I18n.getResource(CLIENTE_FIRASIS2_TEXT12));
                    cliente.repaint();

                    // finalizarFirmar runs only after step 3 has been added, shown and repainted.
                    fa3.finalizarFirmar(pathFirma[0], pathFirma[1]);

                } catch (Exception ex) {
                    logger.debug(CLIENTE_FIRASIS_ERROR + ex.getMessage(), ex);
                    cliente.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                    cliente.inicializa();
                }
            }
        };

        jCertificadosPanel.setVisible(false);
        jPanelCargando.setVisible(true);

        // The button-bar texts are cleared while the signing runs.
        cliente.ponTextoBarra(null, null, null);
        cliente.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

        javax.swing.SwingUtilities.invokeLater(doWorkRunnable);
    }

    /**
     * Este método pasa al anterior paso.
     */
    public void anteriorPaso() {

        FirmarAsistente1 fa1 = new FirmarAsistente1(cliente);
        // The file list is carried back so that step 1 shows the files already chosen. It is only
        // carried when it is non-null.
        if (cliente.listaFicheros != null) {
            fa1.setListaFicheros(cliente.listaFicheros);
        }
        cliente.remove(this);
        cliente.add(fa1);
        fa1.setBounds(0, 80, 655, 330);
        fa1.setVisible(true);
        fa1.repaint();
        cliente.repaint();
        // The client's current step becomes step 1 only after it has been added and painted.
        cliente.pasoActual = fa1;
        cliente.ponTextoBarra(I18n.getResource(CLIENTE_FIRASIS2_TEXT13),
                                     I18n.getResource(CLIENTE_FIRASIS2_TEXT14),
                                     I18n.getResource(CLIENTE_FIRASIS2_TEXT12));
    }

    
    /**
     * Método que valida si los datos introducidos, para la firma son correctos.
     * @return Boolean con la validación del formulario.
     */
    public boolean validarCampos() {
        
        //Validación de la configuración de la firma antes de mostrar la confirmación
        //de la firma en pantalla
        if (!cliente.configuracionFirmaValida()) {
            // An invalid signing configuration stops the step. Any message is left to
            // configuracionFirmaValida.
            return false;
        }
        
        //Se comprueba si se ha seleccionado ya un certificado.
        if (cert == null) {            
            JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_FIRASIS2_TEXT15),
                                          I18n.getResource(CLIENTE_FIRASIS2_TEXT16), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        boolean isXadesXL = false;
        boolean isOCSP = false;
        boolean isTSA = false;

        // A new Configuracion is loaded on every call, not cliente.configuracion, so the checks
        // below use the configuration as currently loaded from its source.
        Configuracion configuracion = new Configuracion();
        configuracion.cargarConfiguracion();

        final EnumFormatoFirma formatoXades = configuracion.getFormatoXades();
        // Enum compareTo follows declaration order, so every format declared after XAdES_T in
        // EnumFormatoFirma counts as an extended format that needs OCSP and a timestamp.
        isXadesXL = formatoXades.compareTo(EnumFormatoFirma.XAdES_T) > 0;

        isOCSP = configuracion.comparar("validateOCSP");
        // A timestamp server counts as configured whenever timeStampServerURL is non-empty
        // according to Configuracion.isEmpty.
        isTSA = !Configuracion.isEmpty(configuracion.getValor("timeStampServerURL"));


        // The checks are ordered so that only one message is shown: the one for both missing
        // first, then OCSP alone, then TSA alone.
        if (false == isOCSP && false == isTSA && isXadesXL) {
            JOptionPane.showMessageDialog(this, I18n.getResource("cliente.clidefirma.text48"),
                                          I18n.getResource("cliente.clidefirma.text9"),
                                          JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        if (false == isOCSP && isXadesXL) {
            JOptionPane.showMessageDialog(this, I18n.getResource("cliente.clidefirma.text50"),
                                          I18n.getResource("cliente.clidefirma.text9"),
                                          JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        if (false == isTSA && isXadesXL) {
            JOptionPane.showMessageDialog(this, I18n.getResource("cliente.clidefirma.text49"),
                                          I18n.getResource("cliente.clidefirma.text9"),
                                          JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        RespuestaOCSP respuesta = null;
        final Date hoy = new Date();
        // The pattern prints the hour without a leading zero, for example "9:05:00.000" rather
        // than "09:05:00.000".
        final SimpleDateFormat formato = new SimpleDateFormat(STR_DATE_FORMAT);

        try {
            // Validity is checked against the current time. The date shown in the error is
            // notAfter for an expired certificate and notBefore for one that is not yet valid.
            cert.checkValidity(hoy);
        } catch (final CertificateExpiredException certEx) {
            respuesta = new RespuestaOCSP(1,
                    I18n.getResource(CLIENTE_VALCERT1_TEXT23));
            JOptionPane.showMessageDialog(this, respuesta.getMensajeRespuesta()
                    + formato.format(cert.getNotAfter()), I18n.getResource(CLIENTE_VALCERT1_TEXT23),
                    JOptionPane.ERROR_MESSAGE);
            // After the message the client is reset through inicializa and nothing is signed.
            cliente.inicializa();
            return false;
        } catch (final CertificateNotYetValidException certNY) {
            respuesta = new RespuestaOCSP(1,
                    I18n.getResource(CLIENTE_VALCERT1_TEXT24));
            JOptionPane.showMessageDialog(this, respuesta.getMensajeRespuesta()
                    + formato.format(cert.getNotBefore()), I18n.getResource(CLIENTE_VALCERT1_TEXT24),
                    JOptionPane.ERROR_MESSAGE);
            cliente.inicializa();
            return false;
        }

        return true;
    }

    /**
     * Obtiene el nombre y directorio donde guardar el fichero firmado.
     *
     * @return Array con los datos de la ruta donde se almacenará el fichero firmado.
     */
    public String[] obtenerPathFinal() {

        String extension = null, tituloDialogo = null;

        if (this.cliente.firmaPkcs7) {
            extension = "p7s";
            tituloDialogo = I18n.getResource(CLIENTE_FIRASIS3_TEXT32);
        } else {
            extension = "xml";
            tituloDialogo = I18n.getResource(CLIENTE_FIRASIS3_TEXT25);
        }

        String destino = null, nombreArchivo = null;

        final javax.swing.JFileChooser jFileChooserGuardar = new javax.swing.JFileChooser();
        jFileChooserGuardar.setDialogTitle(tituloDialogo);
        jFileChooserGuardar.setDialogType(JFileChooser.SAVE_DIALOG);

        // Closing the chooser also returns CANCEL_OPTION, so it is handled the same way as the
        // cancel button.
        final int seleccion = jFileChooserGuardar.showSaveDialog(this.cliente);

        if (seleccion == JFileChooser.CANCEL_OPTION) {
            JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_FIRASIS3_TEXT29),
                    I18n.getResource(CLIENTE_FIRASIS3_TEXT30), JOptionPane.ERROR_MESSAGE);
            this.cliente.inicializa();
            // A cancelled dialog resets the client and returns null.
            return null;
        }

        // Cogemos la ruta seleccionada.
        destino = jFileChooserGuardar.getSelectedFile().getParent();
        // Cogemos el nombre del fichero.
        nombreArchivo = jFileChooserGuardar.getSelectedFile().getName();
        // Añadimos la extensión del fichero si falta.
        if (!nombreArchivo.endsWith(extension)) {
            nombreArchivo += "." + extension;
        }
        // A trailing separator is ensured so that destino + nombreArchivo forms a full path, for
        // example "/home/u" becomes "/home/u/".
        if (!destino.endsWith(System.getProperty("file.separator"))) {
            destino += System.getProperty("file.separator");
        }

        File archivoBorrar = new File(destino + nombreArchivo);

        if (archivoBorrar.exists()) {
            final int codeOver = JOptionPane.showConfirmDialog(this,
                    I18n.getResource(CLIENTE_FIRASIS3_TEXT26) + " " + nombreArchivo + " "
                            + I18n.getResource(CLIENTE_FIRASIS3_TEXT27), I18n
                            .getResource(CLIENTE_FIRASIS3_TEXT28), JOptionPane.YES_NO_OPTION);
            // Answering No or closing the dialog reopens the chooser recursively. Yes deletes the
            // existing file now, before any signing has taken place.
            if (codeOver != JOptionPane.YES_OPTION) {
                return obtenerPathFinal();
            } else {
                logger.info(CLIENTE_FIRMASIS_GUARDAR + destino + nombreArchivo);
                archivoBorrar.delete();
            }
        }

        // Element 0 is the directory ending in a separator and element 1 is the file name with its
        // extension. firmar and finalizarFirmar receive them in that order.
        final String[] retorno = new String[2];
        retorno[0] = destino;
        retorno[1] = nombreArchivo;

        return retorno;
    }

    /** Etiqueta mostrada mientras se realiza la firma. */
    private javax.swing.JLabel jFirmandoLabel;
    /** Panel de los certificados disponibles. */
    private javax.swing.JPanel jCertificadosPanel;
    /** Panel de espera mostrado mientras se realiza la firma. */
    private javax.swing.JPanel jPanelCargando;
    /** Scroll donde se colocara la tabla de certificados. */
    private javax.swing.JScrollPane jTablaCertificadosScrollPane;
    /** Scroll donde se mostraran los datos del certificado seleccionado. */
    private javax.swing.JScrollPane jTreeDatosCertificadosScrollPane;
    /** Objeto donde se muestra la lista de certificados disponibles. */
    private javax.swing.JTable jTablaCertificados;
    /** Objeto donde se muestran los datos del certificado seleccionado. */
    private javax.swing.JTree jTreeDatosCertificados;

}

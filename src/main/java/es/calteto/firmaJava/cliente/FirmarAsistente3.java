package es.calteto.firmaJava.cliente;

import es.calteto.firmaJava.configuracion.EnumFormatoFirma;
import es.calteto.firmaJava.libreria.pkcs7.FirmaPkcs7;
import es.calteto.firmaJava.libreria.pkcs7.ValidaTarjeta;
import es.calteto.firmaJava.libreria.utilidades.FicherosFirma;
import es.calteto.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;
import es.calteto.firmaJava.libreria.utilidades.Utilidades;
import es.calteto.firmaJava.libreria.xades.InterfazObjetoDeFirma;
import es.calteto.firmaJava.libreria.xades.ParametrosFirmaXML;
import es.calteto.firmaJava.ocsp.OCSPCliente;
import es.calteto.firmaJava.ocsp.OCSPClienteError;
import es.calteto.firmaJava.ocsp.OCSPProxyException;
import es.calteto.firmaJava.ocsp.RespuestaOCSP;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase que muestra el resultado final de la firma de documentos, acompañado
 * de un mensaje informativo.
 * <br><br>Atributos con la prestación de ejecución concreta:
 * <br>
 * {@link #cliente}: El Frame del asistente en el que irá contenido este panel.
 * <br>
 * {@link #ficheroTemporalFirma}: Fichero temporal (p7)donde
 * se guardará la firma
 * <br>
 * {@link #respuestaOCSP}: Stream que contiene la respuesta OCSP
 */
public class FirmarAsistente3 extends JPanel implements PasoAsistente,
ConstantesCliente {

    /**
     * Utilidad de logging.
     */
    static Log logger = LogFactory.getLog(FirmarAsistente3.class);

    /**
     * Objeto ClienteFirma desde el cual se han ido rellenando
     * todos los campos para generar la firma.
     */
    private ClienteDeFirma cliente = null;

    //Atributos específicos del paso
    /**
     * Fichero temporal de firma del fichero.
     */
    protected File ficheroTemporalFirma = null;
    /**
     * Vector de certificados que se utilizan para la validación OCSP, inicialmente no tiene valores..
     */
    protected Vector<X509Certificate> certRef = new Vector<X509Certificate>();
    /**
     * Variable que contendrá la respuesta de validación OCSP.
     */
    protected ByteArrayInputStream respuestaOCSP = new ByteArrayInputStream(new byte[2000]);

    private static final String STR_RESOURCE_FIRMALABEL_KO = "/es/calteto/firmaJava/cliente/graficos/KO.png";
    private static final String STR_RESOURCE_FIRMALABEL_OK = "/es/calteto/firmaJava/cliente/graficos/OK.png";
    
    private final static String CLIENTE_FIRASIS3_TEXT1 = "cliente.firasist3.text1";
    private final static String CLIENTE_FIRASIS3_TEXT2 = "cliente.firasist3.text2";
    private final static String CLIENTE_FIRASIS3_TEXT3 = "cliente.firasist3.text3";
    private final static String CLIENTE_FIRASIS3_TEXT4 = "cliente.firasist3.text4";
    private final static String CLIENTE_FIRASIS3_TEXT5 = "cliente.firasist3.text5";
    private final static String CLIENTE_FIRASIS3_TEXT6 = "cliente.firasist3.text6";
    private final static String CLIENTE_FIRASIS3_TEXT7 = "cliente.firasist3.text7";
    private final static String CLIENTE_FIRASIS3_TEXT8 = "cliente.firasist3.text8";
    private final static String CLIENTE_FIRASIS3_TEXT9 = "cliente.firasist3.text9";
    private final static String CLIENTE_FIRASIS3_TEXT12 = "cliente.firasist3.text12";
    private final static String CLIENTE_FIRASIS3_TEXT13 = "cliente.firasist3.text13";
    private final static String CLIENTE_FIRASIS3_TEXT14 = "cliente.firasist3.text14";
    private final static String CLIENTE_FIRASIS3_TEXT15 = "cliente.firasist3.text15";
    private final static String CLIENTE_FIRASIS3_TEXT16 = "cliente.firasist3.text16";
    private final static String CLIENTE_FIRASIS3_TEXT17 = "cliente.firasist3.text17";
    private final static String CLIENTE_FIRASIS3_TEXT18 = "cliente.firasist3.text18";
    private final static String CLIENTE_FIRASIS3_TEXT19 = "cliente.firasist3.text19";
    private final static String CLIENTE_FIRASIS3_TEXT20 = "cliente.firasist3.text20";
    private final static String CLIENTE_FIRASIS3_TEXT21 = "cliente.firasist3.text21";
    private final static String CLIENTE_FIRASIS3_TEXT23 = "cliente.firasist3.text23";
    private final static String CLIENTE_FIRASIS3_TEXT24 = "cliente.firasist3.text24";
    
    private final static String CLIENTE_FIRASIS3_TEXT33 = "cliente.firasist3.text33";
    private final static String CLIENTE_FIRASIS3_TEXT34 = "cliente.firasist3.text34";
    private final static String CLIENTE_FIRASIS3_TEXT35 = "cliente.firasist3.text35";
    private final static String CLIENTE_FIRASIS3_TEXT36 = "cliente.firasist3.text36";
    
    
    private final static String CLIENTE_VALCERT1_TEXT2 = "cliente.valcert1.text2";
    private final static String CLIENTE_VALCERT1_TEXT4 = "cliente.valcert1.text4";
    private final static String CLIENTE_VALCERT1_TEXT25 = "cliente.valcert1.text25";
    
    
    
   
    
    
    
    
    

    /**
     * Crea un nuevo formulario FirmarAsistente3.
     * @param cliente Cliente de firma que contiene la lista de ficheros
     * a firmar.
     */
    public FirmarAsistente3(ClienteDeFirma cliente) throws Exception {
        // The label is built before the panel registers itself as the client's current step.
        initComponents();
        initProperties(cliente);
    }

    /** Inicializa los valores necesarios para comenzar a trabajar
     * con el objeto.
     * @param cliente Cliente de firma que contiene la lista de ficheros
     * a firmar.
     */
    private void initProperties(ClienteDeFirma cliente) {
        this.cliente = cliente;
        this.cliente.pasoActual = this;
        this.setOpaque(true);
    }

    /**
     * 
     * @param vt ValidaTarjeta
     * @param destino String
     * @param nombreArchivo String
     * @return boolean
     */
    public boolean firmar(ValidaTarjeta vt, String destino,String nombreArchivo) {
        // Every failure ends in a dialog and a false return. An Exception shows its own message;
        // any other Throwable shows heap-size advice instead.
        boolean resultadoFirma = false;
        try {
            resultadoFirma = finalizarFirma(vt,destino,nombreArchivo);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(),I18n.getResource(CLIENTE_FIRASIS3_TEXT7), JOptionPane.ERROR_MESSAGE);
            resultadoFirma = false;
            return resultadoFirma;
        } catch (Throwable t) {
            //Puede ser un OutOfMemory o un NullPointer
            logger.error(t.getMessage());
            //Detección de posible Excepci\u00F3n OutOfMemory
            //Recopilar informaci\u00F3n para totalizar el posible problema
            String rec = "";
            String singular = "";
            // This is the maximum heap in bytes, shown to the user exactly as returned.
            long memoriaDisponible = Runtime.getRuntime().maxMemory();
            // With more than one selected file, the extra plural text (rec) is added to the
            // message.
            if (this.cliente.listaFicheros.size() > 1){
                rec = I18n.getResource(CLIENTE_FIRASIS3_TEXT13);
                singular = I18n.getResource(CLIENTE_FIRASIS3_TEXT14);
            }else{
                singular = I18n.getResource(CLIENTE_FIRASIS3_TEXT15);
            }        
            JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_FIRASIS3_TEXT16) + ":" + " " + memoriaDisponible + I18n.getResource(CLIENTE_FIRASIS3_TEXT17) + I18n.getResource(CLIENTE_FIRASIS3_TEXT18) + I18n.getResource(CLIENTE_FIRASIS3_TEXT19) + singular + "\n" +  rec + I18n.getResource(CLIENTE_FIRASIS3_TEXT20) + ":" + "\n" + STR_MSG_ESPACIO_MINMAX + "\n" + STR_MSG_ESPACIO_MINMAX_EJ, I18n.getResource(CLIENTE_FIRASIS3_TEXT21), JOptionPane.ERROR_MESSAGE);
            resultadoFirma = false;
            return resultadoFirma;

        // Se anula siempre la referencia al certificado que pudiera quedar almacenada.
        }finally{
            // This clears only this method's copy of the reference; the caller's ValidaTarjeta is
            // untouched.
            vt = null;
            // The client's certificate and file list are nulled on every path. They must be set
            // again before firmar can run a second time.
            cliente.cert = null;
            cliente.listaFicheros = null;
        }
        return resultadoFirma;
    }

    /**
     * Inicializa los componentes y las constantes de ese paso del asistente
     */
    private void initComponents() {
        jResultadoFirmaLabel = new javax.swing.JLabel();
        jResultadoFirmaLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 18));
        // The panel starts with the OK icon; finalizarFirmar switches it to KO when there is no
        // destination.
        jResultadoFirmaLabel.setIcon(new ImageIcon(this.getClass().getResource(STR_RESOURCE_FIRMALABEL_OK)));
        jResultadoFirmaLabel.setText(I18n.getResource(CLIENTE_FIRASIS3_TEXT2)+" "+" ");
        jResultadoFirmaLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        GridBagConstraints Constraints = new GridBagConstraints();        
        Constraints.gridx = 0;
        Constraints.gridy = 0;
        Constraints.anchor = GridBagConstraints.CENTER;
        // A 70-pixel left inset pushes the centred label to the right.
        Constraints.insets = new Insets(0, 70, 0, 0);

        this.setLayout(new java.awt.GridBagLayout());
        this.add(jResultadoFirmaLabel, Constraints);
    }

    /**
     * Reinicia el cliente de firma.
     */
    public void siguientePaso() {
        cliente.inicializa();
    }

    /** Debe volver al paso anterior (FirmarAsistente2.java)
     */
    public void anteriorPaso() {
        // This panel is removed first, and pasoActual then points at the rebuilt step 2, so later
        // navigation calls reach that step.
        cliente.getContentPane().remove(this);
        try {
            FirmarAsistente2 fa2 = new FirmarAsistente2(cliente);
            cliente.pasoActual = fa2;
            cliente.getContentPane().add(fa2);
            // Step 2 is placed at x 0, y 80, with width 655 and height 330.
            fa2.setBounds(0, 80, 655, 330);
            cliente.getContentPane().repaint();
            fa2.setVisible(true);
            cliente.repaint();
            fa2.setVisible(true);
            cliente.ponTextoBarra(I18n.getResource(CLIENTE_FIRASIS3_TEXT3),I18n.getResource(CLIENTE_FIRASIS3_TEXT4),I18n.getResource(CLIENTE_FIRASIS3_TEXT5));
        } catch (Throwable t) {
            // Failures here are only logged, and this panel has already been removed from the
            // content pane.
            logger.info(CLIENTE_FIRMASIS_EXCEPCION);
        }
    }

    /**No hace nada.
     * Se sobreescribe el método de la interfaz
     */
    public boolean validarCampos() {
        // The final step has no fields, so validation always passes.
        return true;
    }

    /**
     * 
     * @return boolean
     * @param vt ValidaTarjeta 
     * @throws java.lang.Exception 
     * @param nombreArchivo String
     * @param destino String
     */
    private boolean finalizarFirma(ValidaTarjeta vt, String destino,String nombreArchivo) throws Exception {
        // vt is used only for PKCS#7; destino and nombreArchivo name the signed file in both forms.
        if (cliente.firmaPkcs7) {
            return firmaP7(vt, destino, nombreArchivo);
        } else {
            return firmaXades(destino,nombreArchivo);
        }
    }

//*********************************FIRMA PKCS7*****************************************************
    private boolean firmaP7(ValidaTarjeta vt, String destino, String nombreArchivo) throws Exception {        
        //Comprobaciones
        if (cliente.listaFicheros.isEmpty() || cliente.listaFicheros.size()==0) {
            // An empty file list is rejected before any file is read.
            throw new Exception(I18n.getResource(CLIENTE_FIRASIS3_TEXT6));
        }
        
        //En Pkcs7 s\u00F3lo se puede firmar un fichero
        if (cliente.listaFicheros.size() > 1) {
            // PKCS#7 signs exactly one file; two or more are rejected.
            throw new Exception(I18n.getResource(CLIENTE_FIRASIS3_TEXT33));
        }

        //Lectura del fichero a firmar
        byte[] datos = null;
        BufferedInputStream fis = null;

        try {
            File file = new File((String) cliente.listaFicheros.get(0));
            fis = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized from available() and filled with a single read.
            int length = fis.available();
            datos = new byte[length];
            fis.read(datos);
        } catch (Throwable t) {
            // Any failure, including running out of memory, becomes the TEXT8 message, and the
            // original cause is not attached.
            throw new Exception(I18n.getResource(CLIENTE_FIRASIS3_TEXT8));
        }finally{
            try{
                if (null != fis) {
                    fis.close();
                }
            }catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        //Fichero temporal para la firma

        ficheroTemporalFirma = File.createTempFile(FIRMAPKCS7_TEMP, ".tmp");
        //El fichero se borrar\u00E1 al cerrar la m\u00E1quina virtual
        ficheroTemporalFirma.deleteOnExit();

        // The stream is opened outside the try, so a failure to open it reaches firmar as the raw
        // IOException.
        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(ficheroTemporalFirma));
        
        try {
            //Procesamiento de la firma
            byte[] firmaByte = FirmaPkcs7.firmar(vt, cliente.cert, datos);
            fos.write(firmaByte);
            fos.flush();
            
        } catch (Throwable t) {
            // Heap exhaustion is recognised by its message prefix, compared in lower case. For
            // example, "Java heap space" becomes "java heap space", which matches and selects
            // TEXT36; any other message selects TEXT34.
            if (t.getMessage() != null && t.getMessage().toLowerCase().startsWith(STR_JAVA_HEAP_SPACE)) {
                throw new Exception(I18n.getResource(CLIENTE_FIRASIS3_TEXT36));
            } else {
                throw new Exception(I18n.getResource(CLIENTE_FIRASIS3_TEXT34));
            }

        }finally{
            try{
                if (null != fos) {
                    fos.close();
                }
            }catch (IOException ex) {
                   logger.error(ex.getMessage());
            }
        }      


        // The signature is copied from the temporary file to the path chosen in step 2.
        java.nio.file.Files.copy(ficheroTemporalFirma.toPath(), new File(destino + nombreArchivo).toPath());
        // The method reaches true only when the read, the signing and the copy ran without throwing.
        return true;

    }

//**********************************FIRMA XADES****************************************************

    /**
     * 
     * @param nombreArchivo String
     * @param destino String
     */
    private boolean firmaXades(String destino,String nombreArchivo) throws Exception {
        //Comprobaci\u00F3n de que se ha especificado al menos un nodo a firmar
        
        if (cliente.listaFicheros.isEmpty() || cliente.listaFicheros.size()==0) {
            throw new Exception(I18n.getResource(CLIENTE_FIRASIS3_TEXT6));
        }
        
        //Se deshabilita el nodo por defecto y se a\u00F1aden los especificados
        cliente.configuracion.setValor("xmlNodeToSign", "");

        // formatoFirma keeps the configured value. The XL downgrade below is written to the
        // configuration, not to this variable, and it remains there for later signatures.
        EnumFormatoFirma formatoFirma = cliente.configuracion.getFormatoXades();

        // Si el formato es XAdES-C o XAdES-X y no se tiene permiso para usar C, se cambia al formato XAdES-XL
        if(formatoFirma.equals(EnumFormatoFirma.XAdES_C) || formatoFirma.equals(EnumFormatoFirma.XAdES_X)){
            logger.debug("Formato configurado: "+formatoFirma.toString());
            // XAdES-C and XAdES-X are used only when FormatoXADES allows it; otherwise the
            // configuration is set to XAdES-XL.
            if (!FormatoXADES.firmaXCPermitida){
                cliente.configuracion.setFormatoXades(EnumFormatoFirma.XAdES_XL);
                logger.warn("Fichero de configuracion: Se usa formato XADES-XL");
            }
        }

        //Formato b\u00E1sico de los nodos a firmar
        String nodesToSign = null;
        //Rellenamos el array de ficheros
        File[] ficherosFirma = new File[cliente.listaFicheros.size()];

        // Fichero XML que se va a firmar.
        // Es un XML bien formado con un nodo por cada fichero original, ordenado correspondientemente.

        File ficheroAFirmarTemp = File.createTempFile(FIRMAXML_TEMP, ".tmp");

        // ficherosFirma is filled in place, one attachment per list entry, in list order.
        nodesToSign = crearXmlTemporal(ficheroAFirmarTemp, ficherosFirma);

        // Se actualiza el vector de ficheros para que muestre los datos en el paso final de firma.
        FicherosFirma.setFicheros(ficherosFirma);

        //Se pasan a la configuracion los nodos a firmar
        cliente.configuracion.setValor("xmlNodeToSign", nodesToSign);

        // An example value is "Certificate1,fichero1,fichero2".
        logger.info(CLIENTE_FIRMASIS_NODOS + nodesToSign);


        // The OCSP check runs after the temporary XML is built. A failed check returns false
        // without signing, and the temporary files stay until the JVM exits.
        if (cliente.isOCSP) {
            //Si la validaci\u00F3n OCSP del certificado no es correcta no se firma
            if (false == this.comprobarCertificado()) {
                return false;
            }
        }
        //Se pasa a la librer\u00EDa el fichero temporal con el XML a firmar
        InterfazObjetoDeFirma soi = UtilidadFirmaElectronica.getSignatureObject(cliente.configuracion.getAlmacenCertificados(), cliente.cert, cliente.configuracion.getValor("rutaProfileMozilla"), cliente.configuracion);
        // initSign must precede sign on the same signature object.
        soi.initSign();
        
        boolean resultado = soi.sign(ficheroAFirmarTemp,destino,nombreArchivo);
        
        // This runs only when sign returns; an exception from sign skips it.
        ParametrosFirmaXML.initialize();
        return resultado;
    }

    /**
     * Construye un XML bien formado, con un nodo por cada fichero
     * que contiene el archivo en base64.
     *
     * @param ficheroDestinoTemp El fichero xml a construir
     * @param ficherosFirma Lista de ficheros firmados.
     * @return Identificadores de los nodos a firmar, separados por comas.
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    private String crearXmlTemporal(File ficheroDestinoTemp, File[] ficherosFirma) throws FileNotFoundException, IOException {
        
            // The node list always starts with "Certificate1,", so it is never empty when the
            // trailing comma is removed.
            StringBuilder nodesToSign = new StringBuilder("");
            nodesToSign.append(STR_CERTIFICATE1);
            nodesToSign.append(",");

            FileOutputStream fos = new FileOutputStream(ficheroDestinoTemp);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter ficheroDestino = new BufferedWriter(osw);

            // The temporary XML is deleted only when the JVM exits.
            ficheroDestinoTemp.deleteOnExit();

        try {

        //Componemos el fichero temporal XML a firmar
        // tambi\u00E9n se guardan los ficheros temporales en un array, para mostrarlos luego en la advertencia de finalizaci\u00F3n.
        ficheroDestino.write(cabeceraDocumentos);
            int listaFicherosSize=cliente.listaFicheros.size();
            for (int i = 0; i<listaFicherosSize; i++) {
                // Node ids are 1-based and follow list order: entry 0 becomes Id="fichero1", entry
                // 1 becomes Id="fichero2".
                String numFichero = String.valueOf(i+1);

                File file=null;
                
                file = new File((String) cliente.listaFicheros.get(i));

                // Each file becomes <parts Encoding="urn:ietf-org:base64" FileName="name"
                // Id="ficheroN">…</parts> inside <documento>, with &, < and " of the name escaped.
                ficheroDestino.write(STR_CABECERAFICHERO1);
                ficheroDestino.write(file.getName().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
                ficheroDestino.write(STR_CABECERAFICHERO2);
                ficheroDestino.write(numFichero);
                ficheroDestino.write(STR_CABECERAFICHERO3);

                // fichero temporal adjunto

                StringBuffer tempFileName = new StringBuffer(STR_PREFIX_ADJUNTO);
                tempFileName.append(numFichero);
                File ficheroAdjunto = File.createTempFile(tempFileName.toString(),".tmp");
                ficheroAdjunto.deleteOnExit();

                // The slot is filled before the write, so position i of ficherosFirma matches
                // entry i of listaFicheros.
                ficherosFirma[i]=ficheroAdjunto;
                Utilidades.writeInputStream(file, ficheroAdjunto, ficheroDestino);

                ficheroDestino.write(finalCabeceraFichero);
                // Each id added here must match the Id attribute written above for the same file.
                nodesToSign.append(STR_PREFIX_FICHERO);
                nodesToSign.append(numFichero);
                nodesToSign.append(",");
            }

            ficheroDestino.write(finalDocumentos);
            ficheroDestino.flush();
         } finally {
            try {
                // The writer is closed even when a file fails, and that failure still propagates
                // to the caller.
                ficheroDestino.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }
        }

        //Se elimina la \u00FAltima coma
        nodesToSign.deleteCharAt(nodesToSign.length() - 1);
        // For two files the result is "Certificate1,fichero1,fichero2".
        return nodesToSign.toString();
    }

    /**
     * Comprueba el estado del certificado para la firma ocsp
     */
    private boolean comprobarCertificado() {

        boolean resultadoComprobacion = false;
        X509Certificate cert = cliente.cert;
        RespuestaOCSP respuesta = new RespuestaOCSP();

        try {
            OCSPCliente ocspCliente = null;
            if (cliente.isProxy) {

                if (cliente.isProxyAuth) {
                    // The password returned by ValidaProxyAuth replaces the one held by the client
                    // and is stored in the configuration before the OCSP request is made.
                    cliente.proxyPass = ValidaProxyAuth.valida(cliente, cliente.proxyUser, cliente.proxyPass);
                    cliente.configuracion.setValor("proxyPass", cliente.proxyPass);
                    ocspCliente = new OCSPCliente(cliente.ocspServer, cliente.proxyServer, cliente.proxyPort, cliente.proxyUser, cliente.proxyPass);
                } else {
                    ocspCliente = new OCSPCliente(cliente.ocspServer, cliente.proxyServer, cliente.proxyPort, null, null);
                }
            } else {
                ocspCliente = new OCSPCliente(cliente.ocspServer);
            }


            respuesta = ocspCliente.validateCert(cert);


            // Code 0 means valid, 1 means revoked, and 2 or more shows the responder's message as
            // a warning. A negative code returns false with no dialog.
            if (respuesta.getNroRespuesta() == 0) {
                JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_FIRASIS3_TEXT12),I18n.getResource(CLIENTE_FIRASIS3_TEXT35), JOptionPane.INFORMATION_MESSAGE);
                resultadoComprobacion = true;
            } else {
                resultadoComprobacion = false;
                //Certificado revocado
                if (respuesta.getNroRespuesta() == 1) {
                    JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_FIRASIS3_TEXT9), I18n.getResource(CLIENTE_FIRASIS3_TEXT35), JOptionPane.ERROR_MESSAGE);
                } else if (respuesta.getNroRespuesta() >= 2) {
                    JOptionPane.showMessageDialog(this, respuesta.getMensajeRespuesta(), I18n.getResource(CLIENTE_FIRASIS3_TEXT1), JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (OCSPClienteError ex) {
           JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_VALCERT1_TEXT4) + "\n" + ex.getMessage(), I18n.getResource(CLIENTE_VALCERT1_TEXT2), JOptionPane.WARNING_MESSAGE);
            resultadoComprobacion = false;
        } catch (OCSPProxyException e) {
            logger.error(CLIENTE_FIRMASIS_ERRORPROXY + e.getMessage());
            JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_VALCERT1_TEXT25) + " " + e.getMessage(), I18n.getResource(CLIENTE_VALCERT1_TEXT4), JOptionPane.ERROR_MESSAGE);
            resultadoComprobacion = false;
        }
        return resultadoComprobacion;
    }

    
    
    /**
     * 
     * @param destino String
     * @param nombreArchivo String
     */
    public void finalizarFirmar(String destino,String nombreArchivo) {
        // The path is a plain concatenation, so destino must end with a separator: "/tmp/" +
        // "a.xml" gives "/tmp/a.xml".
        if (destino!=null && nombreArchivo!=null){
            jResultadoFirmaLabel.setIcon(new ImageIcon(this.getClass().getResource(STR_RESOURCE_FIRMALABEL_OK)));
            // The client is reset before validation of the written file starts.
            cliente.inicializa();
            cliente.comienzaValidaFirma(new File(destino+nombreArchivo));
        } else {
            jResultadoFirmaLabel.setIcon(new ImageIcon(this.getClass().getResource(STR_RESOURCE_FIRMALABEL_KO)));
            JOptionPane.showMessageDialog(this, I18n.getResource(CLIENTE_FIRASIS3_TEXT23), I18n.getResource(CLIENTE_FIRASIS3_TEXT24), JOptionPane.ERROR_MESSAGE);
            // Without a destination the client is still reset, after the error dialog.
            cliente.inicializa();   
        }



    }

    ////////////////////////////////////////////ATRIBUTOS DE FIRMALABEL Y CABECERAS/////////////////////////////////////
    /**
     * Etiqueta informativa en la cual se muestra el resultado de la firma (OK o KO).
     */
    private JLabel jResultadoFirmaLabel;
    /**
     * This is the root element that wraps every <parts> node and is closed by finalDocumentos.
     */
    private static final String cabeceraDocumentos =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?><documento id=\"documento\" >";
    private static final String finalCabeceraFichero = "</parts>";
    private static final String FIRMAPKCS7_TEMP = "firmap7";
    private static final String FIRMAXML_TEMP = "firmaxml";
    private static final String finalDocumentos = "</documento>";
    private static final String STR_CABECERAFICHERO1 = "<parts Encoding=\"urn:ietf-org:base64\" FileName=\"";
    private static final String STR_CABECERAFICHERO2 = "\" Id=\"fichero";
    private static final String STR_CABECERAFICHERO3 = "\">";
    private static final String STR_PREFIX_ADJUNTO = "adjunto";
    private static final String STR_PREFIX_FICHERO = "fichero";
    private static final String STR_CERTIFICATE1 = "Certificate1";
    /**
     * These are shown as heap-size advice when signing fails with a non-Exception Throwable.
     */
    private static final String STR_MSG_ESPACIO_MINMAX = "\t\t-Xms<espacioMínimo>M -Xmx<espacioMáximo>M";
    private static final String STR_MSG_ESPACIO_MINMAX_EJ = "\t\tEjemplo: -Xms512M -Xmx1024M";
    private static final String STR_JAVA_HEAP_SPACE = "java heap space";
    private static final String CLIENTE_FIRMASIS_EXCEPCION = "Excepción en anteriorPaso()";
    private static final String CLIENTE_FIRMASIS_NODOS = "Nodos a firmar: ";
    private static final String CLIENTE_FIRMASIS_ERRORPROXY = "Error de Proxy autenticado: ";

}

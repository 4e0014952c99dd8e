/*
 * A Swing panel for the first step of a signing wizard, where the user builds a list of file path
 * strings to sign by choosing files and deleting entries, then moves on or back. The panel keeps
 * listaFicheros, an ArrayList of path strings, and after every change it hands that list to a
 * fresh ListaFicheros model on jListFicheros so the view follows it. The constructor registers the
 * panel as cliente.pasoActual before it builds its components. siguientePaso validates the list,
 * copies it into cliente.listaFicheros, and shows the loading label and a wait cursor. It then
 * queues the switch to FirmarAsistente2 with invokeLater. anteriorPaso removes the panel and calls
 * cliente.inicializa.
 */
package es.calteto.firmaJava.cliente;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Clase que implementa el primer paso del asistente de firma. */

public class FirmarAsistente1 extends JPanel implements PasoAsistente, ConstantesCliente {
    
	/**
	 * Atributo que representa el objeto log para dejar la traza
	 */
	private static Log logger = LogFactory.getLog(FirmarAsistente1.class);
	/**
	 * Atributo que representa la lista de ficheros con los que se trabaja dentro de la firma
	 */
	private ArrayList listaFicheros = new ArrayList();
	/**
	 * Atributo que representa el directorio del último fichero elegido
	 */
	private File pathActual = null;
	/**
	 * Atributo que representa el cliente de firma
	 */
	private ClienteDeFirma cliente = null;
    
	/**
	 * Resource keys that I18n.getResource turns into the label, button, dialog and error texts of
	 * this step.
	 */
	private static final String CLIENTE_FIRASIS1_TEXT1 = "cliente.firasist1.text1";
	private static final String CLIENTE_FIRASIS1_TEXT2 = "cliente.firasist1.text2";
	private static final String CLIENTE_FIRASIS1_TEXT3 = "cliente.firasist1.text3";
	private static final String CLIENTE_FIRASIS1_TEXT4 = "cliente.firasist1.text4";
	private static final String CLIENTE_FIRASIS1_TEXT5 = "cliente.firasist1.text5";
	private static final String CLIENTE_FIRASIS1_TEXT6 = "cliente.firasist1.text6";
	private static final String CLIENTE_FIRASIS1_TEXT7 = "cliente.firasist1.text7";
	private static final String CLIENTE_FIRASIS1_TEXT8 = "cliente.firasist1.text8";
	private static final String CLIENTE_FIRASIS1_TEXT9 = "cliente.firasist1.text9";
	private static final String CLIENTE_FIRASIS1_TEXT10 = "cliente.firasist1.text10";
	private static final String CLIENTE_FIRASIS1_TEXT11 = "cliente.firasist1.text11";
	private static final String CLIENTE_FIRASIS1_TEXT12 = "cliente.firasist1.text12";
	private static final String CLIENTE_VALFIRMA1_TEXT44 = "cliente.valfirma1.text44";
    
    
	/**
	 * All created in initComponents, so they are null until the constructor has called it.
	 */
	private JButton jButtonEliminar;
	private JButton jButtonSeleccionar;
	private JLabel jCargandoLabel;
	private JList jListFicheros;
	private JPanel jListaDocumentosPanel;
	private JPanel jPanelCargando;
	private JScrollPane jListaDocumentosScrollPane;
    
    
	/**
	 * Establece el cliente de firma que supone el background de la aplicación
	 * @param cliente Dialogo de firma
	 */
	private void setCliente(ClienteDeFirma cliente) {
		this.cliente = cliente;
		// Storing this panel as pasoActual is what lets siguientePaso later find the current step
		// and remove it from cliente.
		this.cliente.pasoActual = this;
		this.setOpaque(true);
	}
       
	/**
	 * Constructor de la clase
	 * @param cliente Dialogo de firma
	 */
	public FirmarAsistente1(ClienteDeFirma cliente) {
		// Order matters: initProperties uses jListFicheros and jPanelCargando, which exist only
		// after initComponents has run.
		setCliente(cliente);
		initComponents();
		initProperties();
	}
    
	/**
	 * Inicializa la lista de ficheros y oculta el panel de carga
	 */
	private void initProperties() {
		// The model is given the panel's own ArrayList, and the loading panel starts hidden so
		// only the list panel shows in the shared cell.
		jListFicheros.setModel(new ListaFicheros(listaFicheros));
		jPanelCargando.setVisible(false);
	}
    
	/**
	 * Obtiene una copia de la lista de ficheros a firmar
	 */
	public ArrayList getListaFicheros() {
		// A shallow copy: callers can add to or remove from the result without changing this
		// panel's list, though the path strings are shared.
		return (ArrayList)listaFicheros.clone();
	}
    
	/**
	 * Establece la lista de ficheros a firmar
	 * @param listaFicheros Lista de rutas de ficheros
	 */
	public void setListaFicheros(ArrayList listaFicheros) {
		// Keeps the caller's list object itself, so later add and delete actions in this panel
		// change that same list.
		this.listaFicheros = listaFicheros;
		jListFicheros.setModel(new ListaFicheros(listaFicheros));
	}
    
        
		/**
		 * Este metodo es llamado por el constructor para inicializar el formulario.
		 * @see java.awt.GridBagLayout
		 * @see java.awt.GridBagConstraints
		 * @see javax.swing.JButton
		 * @see javax.swing.JPanel
		 * @see javax.swing.JScrollPane
		 * @see javax.swing.SwingConstants
		 * @see java.awt.GridBagLayout
		 * @see javax.swing.JLabel
		 * @see java.awt.Font
		 * @see javax.swing.BorderFactory
		 * @see java.awt.Insets
		 * @see javax.swing.JButton
		 * @see javax.swing.JList
		 */
		private void initComponents() {
        
        /*Creamos los objectos*/
        jPanelCargando = new javax.swing.JPanel();
        jCargandoLabel = new javax.swing.JLabel();
        jListaDocumentosPanel = new javax.swing.JPanel();
        jListaDocumentosScrollPane = new javax.swing.JScrollPane();
        jListFicheros = new javax.swing.JList();
        jButtonEliminar = new javax.swing.JButton();
        jButtonSeleccionar = new javax.swing.JButton();

        GridBagConstraints CargandoLabelConstraints = new GridBagConstraints();
        CargandoLabelConstraints.gridx = 0;
        CargandoLabelConstraints.gridy = 0;
        CargandoLabelConstraints.anchor = GridBagConstraints.CENTER;
        
        jCargandoLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
        jCargandoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jCargandoLabel.setText(I18n.getResource(CLIENTE_FIRASIS1_TEXT1));
        
        jPanelCargando.setLayout(new GridBagLayout());
        
        jPanelCargando.add(jCargandoLabel, CargandoLabelConstraints);

        // The scroll pane sits at column 0 and spans rows 0 and 1, taking all extra width and
        // height, while the two buttons stack in column 1.
        GridBagConstraints ListaDocumentosScrollPaneConstraints = new GridBagConstraints();
        ListaDocumentosScrollPaneConstraints.gridx = 0;
        ListaDocumentosScrollPaneConstraints.gridy = 0;
        ListaDocumentosScrollPaneConstraints.gridheight = 2;
        ListaDocumentosScrollPaneConstraints.weightx = 1.0;
        ListaDocumentosScrollPaneConstraints.weighty = 1.0;
        ListaDocumentosScrollPaneConstraints.fill = GridBagConstraints.BOTH;
        ListaDocumentosScrollPaneConstraints.insets = new java.awt.Insets(10,10,20,10);
        
        // Keeps the list area at least 360 by 247 pixels when the layout is squeezed.
        jListaDocumentosScrollPane.setMinimumSize(new java.awt.Dimension(360, 247));

        jListaDocumentosScrollPane.setViewportView(jListFicheros);

        GridBagConstraints ButtonSeleccionarConstraints = new GridBagConstraints();
        ButtonSeleccionarConstraints.gridx = 1;
        ButtonSeleccionarConstraints.gridy = 0;
        ButtonSeleccionarConstraints.fill = GridBagConstraints.HORIZONTAL;
        ButtonSeleccionarConstraints.insets = new java.awt.Insets(10,0,0,10);

        jButtonSeleccionar.setText(I18n.getResource(CLIENTE_FIRASIS1_TEXT4));
        jButtonSeleccionar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSeleccionarActionPerformed(evt);
            }
        });

        GridBagConstraints ButtonEliminarConstraints = new GridBagConstraints();
        ButtonEliminarConstraints.gridx = 1;
        ButtonEliminarConstraints.gridy = 1;
        ButtonEliminarConstraints.insets = new java.awt.Insets(10,0,0,10);
        // Anchoring NORTH holds the delete button at the top of row 1 instead of centring it
        // beside the stretched list.
        ButtonEliminarConstraints.anchor = GridBagConstraints.NORTH;
        
        jButtonEliminar.setText(I18n.getResource(CLIENTE_FIRASIS1_TEXT3));
        jButtonEliminar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEliminarActionPerformed(evt);
            }
        });
        
        jListaDocumentosPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(I18n.getResource(CLIENTE_FIRASIS1_TEXT2)));
        jListaDocumentosPanel.setLayout(new java.awt.GridBagLayout());
        jListaDocumentosPanel.add(jListaDocumentosScrollPane,ListaDocumentosScrollPaneConstraints);
        jListaDocumentosPanel.add(jButtonSeleccionar,ButtonSeleccionarConstraints );
        jListaDocumentosPanel.add(jButtonEliminar,ButtonEliminarConstraints);

        // The list panel and the loading panel both use these constraints, so they fill the same
        // cell at 0,0, and only one is visible at a time.
        GridBagConstraints Constraints = new GridBagConstraints();
        Constraints.gridx = 0;
        Constraints.gridy = 0;
        Constraints.weightx = 1.0;
        Constraints.weighty = 1.0;
        Constraints.insets = new java.awt.Insets(10,10,20,10);
        Constraints.fill = GridBagConstraints.BOTH;

        setLayout(new GridBagLayout());
        
        add(jListaDocumentosPanel,Constraints);
		add(jPanelCargando,Constraints);
        
	}
    
        
	/**
	 * Handler del botón eliminar.
	 */
	private void jButtonEliminarActionPerformed(ActionEvent evt) {
		borrarFichero();
	}
                                               
    
	/**
	 * Handler del botón seleccionar.
	 */
	private void jButtonSeleccionarActionPerformed(ActionEvent evt) {
		seleccionarFichero();
	}
                                                    
	/**
	 * Selecciona un fichero y lo añade a la lista de ficheros
	 */
	public void seleccionarFichero() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(I18n.getResource(CLIENTE_FIRASIS1_TEXT5));
		if(pathActual != null) {
			fc.setCurrentDirectory(pathActual);
		}
		// The dialog blocks until it is closed, and it opens in the folder of the last chosen file
		// when there is one.
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			// Remembers the parent folder so the next chooser opens where the user last looked.
			pathActual = file.getParentFile();
			
			// Paths are appended in the order chosen. The same file chosen twice shows up twice.
			listaFicheros.add(file.toString());
			jListFicheros.setModel(new ListaFicheros(listaFicheros));
		} else {
			// Any result other than approve, such as cancel or an error, calls cliente.inicializa
			// rather than only closing the chooser.
			cliente.inicializa();
		}
	}
    
	/**
	 * Borra el fichero seleccionado de la lista
	 */
	private void borrarFichero() {
		// getSelectedIndex gives -1 when no row is selected, which leads to the error dialog
		// below.
		int index = jListFicheros.getSelectedIndex();
		if(index >= 0) {
			// Removing by index shifts the later entries down. For example, ["a.pdf","b.pdf"] with
			// row 0 selected becomes ["b.pdf"], and the new model shows that.
			listaFicheros.remove(index);
			jListFicheros.setModel(new ListaFicheros(listaFicheros));
		} else {
			JOptionPane.showMessageDialog(this,
			I18n.getResource(CLIENTE_FIRASIS1_TEXT6),
			I18n.getResource(CLIENTE_FIRASIS1_TEXT7),
			JOptionPane.ERROR_MESSAGE);
		}
	}
    
	/**
	 * Paso a la siguiente pantalla del asistente
	 */
	public void siguientePaso() {
		// When validation fails the wizard stays on this step, and no loading state or cursor
		// change is applied.
		if(!validarCampos()) {return;}
		Runnable doWorkRunnable = new Runnable() {
			public void run() {
				// Runs later on the event thread. It removes whichever step pasoActual names, then
				// builds and shows step two at fixed bounds inside cliente.
				cliente.remove((Component)cliente.pasoActual);
				try {
					FirmarAsistente2 fa2 = new FirmarAsistente2(cliente);
					cliente.add(fa2);
					fa2.setBounds(0, 80, 655, 330);
					fa2.setVisible(true);
					fa2.repaint();
					cliente.repaint();
					// Step two becomes the current step only after it has been added and shown.
					cliente.pasoActual = fa2;
					cliente.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					cliente.ponTextoBarra(
							I18n.getResource(CLIENTE_FIRASIS1_TEXT8),
							I18n.getResource(CLIENTE_FIRASIS1_TEXT9),
							I18n.getResource(CLIENTE_FIRASIS1_TEXT10));
				} catch(Throwable t) {
					if (logger.isDebugEnabled()) {
						logger.debug(t.getMessage(), t);
					}
					cliente.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}};
			// The copy is handed over before the runnable runs, so edits made here later do not
			// reach cliente's list.
			cliente.listaFicheros = getListaFicheros();
			// Swaps the list panel for the loading label in the shared cell, clears the bar text
			// and shows a wait cursor while the next step is queued.
			jListaDocumentosPanel.setVisible(false);
			jPanelCargando.setVisible(true);
			cliente.ponTextoBarra(null, null, null);
			cliente.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// invokeLater queues the runnable behind the events already pending, so the loading
			// state is set up before step two is built.
			SwingUtilities.invokeLater(doWorkRunnable);
	}
    
	/**
	 * Paso a la anterior pantalla del asistente
	 */
	public void anteriorPaso() {
		// Going back removes this panel, reinitialises the client and clears the bar text. The
		// file list is not passed to cliente here.
		cliente.remove(this);
		cliente.inicializa();
		cliente.ponTextoBarra(null, null, null);
	}
    
	/**
	 * Comprueba que la configuración de la firma sea válida y que los ficheros de la lista existan
	 * @return booleano indicando si la validación es correcta o no
	 */
	public boolean validarCampos() {
		// The client's signing configuration is checked first. If it is invalid, false is returned
		// with no message from this method.
		if (!cliente.configuracionFirmaValida()) {
			return false;
		}
		// An empty list gets its own error dialog before any file is checked.
		if (listaFicheros.isEmpty()) {
			JOptionPane.showMessageDialog(this, I18n
					.getResource(CLIENTE_FIRASIS1_TEXT11), I18n
					.getResource(CLIENTE_FIRASIS1_TEXT12),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		int listaFicherosSize = listaFicheros.size();
		// Each path is checked in list order. The first one that does not exist on disk stops the
		// loop.
		for (int indice = 0; indice < listaFicherosSize; indice++) {
			File fichero = new File((String) listaFicheros.get(indice));
			if (!fichero.exists()) {
				// The message puts the missing path between two localized texts, separated by
				// single spaces.
				StringBuilder msgError = new StringBuilder("");
				msgError.append(I18n.getResource("cliente.valfirma1.text52"));
				msgError.append(" ");
				msgError.append(fichero.getPath());
				msgError.append(" ");
				msgError.append(I18n.getResource("cliente.valfirma1.text53"));
				JOptionPane.showMessageDialog(this, msgError.toString(), I18n
						.getResource(CLIENTE_VALFIRMA1_TEXT44),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Reached only when the configuration is valid, the list is not empty and every listed
		// path exists.
		return true;
	}
   
}

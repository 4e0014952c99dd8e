package es.calteto.firmaJava.cliente;

/**
 *	Interfaz que definir&aacute; los mensajes a recibir por los componentes del
 * asistente.
 */
public interface PasoAsistente {
	/** 
	 * Ordena ejecutar operaciones de cambio del contexto hacia
	 * el siguiente panel. Lo exigir&aacute;n las condiciones del sistema.
	 */
	public void siguientePaso();
	
	/** 
	 * Ordena ejecutar operaciones de cambio del contexto hacia
	 * el anterior panel. Lo exigir&aacute;n las condiciones del sistema.
	 */
	public void anteriorPaso();
    
    /** 
     * Investiga el cumplimiento de las condiciones previas
     * para poder continuar la ejecuci&oacute;n.
     * @return True o False.
     */
    public boolean validarCampos();
    }

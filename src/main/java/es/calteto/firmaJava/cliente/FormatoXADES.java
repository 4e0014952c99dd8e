package es.calteto.firmaJava.cliente;

import es.calteto.firmaJava.configuracion.DespliegueConfiguracionMng;

/**
 * <p>Clase que obtiene el dato del fichero de configuracion sobre el uso de formato XADES-C
 * (se necesitan permisos especiales para hacer firma con este formato). </p>
 * <p>El dato se lee del fichero de configuracion al cargarse la clase. Para cambiarlo hay que
 * editar fichero de configuracion y reiniciar la aplicacion.</p>  
 * 
 */
public class FormatoXADES {
  /** 
	*  Dato almacenado: permiso de uso o no del formato de firma XADES-C.
	*/
	public static boolean firmaXCPermitida=false;
	
	static {
	  // The value is read once, when the class loads; a changed configuration takes effect only
	  // after a restart.
	  firmaXCPermitida= DespliegueConfiguracionMng.getInstance().getBoolean("formatoXADES.firma.xadesC");
	}
  
}

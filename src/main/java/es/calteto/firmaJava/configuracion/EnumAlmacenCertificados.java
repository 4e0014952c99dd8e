package es.calteto.firmaJava.configuracion;

/**
 * Almacenes de certificados de los que se pueden leer los certificados de firma:
 * el almacén personal de Windows ("My") o un perfil de Mozilla.
 */
public enum EnumAlmacenCertificados {
	ALMACEN_EXPLORER, ALMACEN_MOZILLA
}

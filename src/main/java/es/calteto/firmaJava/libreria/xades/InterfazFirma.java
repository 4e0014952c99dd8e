package es.calteto.firmaJava.libreria.xades;

import es.calteto.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.util.Vector;

/**
 * Acceso a los certificados de un almacén.
 */
public interface InterfazFirma {
	/**
	 * Certificados X509 del almacén que tienen clave privada.
	 * @param almacen "My" para el almacén de Windows; la ruta del perfil para Mozilla.
	 * @throws FirmaXMLError Si no se puede abrir el almacén.
	 */
	Vector getAllCertificates(String almacen) throws FirmaXMLError;
}

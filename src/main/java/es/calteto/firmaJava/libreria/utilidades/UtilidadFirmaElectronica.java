/*
 * Opens the Windows or Mozilla (NSS) certificate store, lists the certificates that have private
 * keys, and filters that list by issuer or by DNIe key usage. abrirAlmacen is synchronized and
 * holds a single static NSS provider together with the configuration string that built it. The
 * provider is rebuilt only when the profile path changes, so repeated signatures on the same
 * profile reuse it. getSignatureInstance wraps abrirAlmacen as an InterfazFirma, and
 * getSignatureObject hands the same store choice to FirmaXadesBes, which reopens the store when it
 * signs.
 */
package es.calteto.firmaJava.libreria.utilidades;

import es.calteto.firmaJava.cliente.I18n;
import es.calteto.firmaJava.configuracion.Configuracion;
import es.calteto.firmaJava.configuracion.EnumAlmacenCertificados;
import es.calteto.firmaJava.libreria.xades.FirmaXadesBes;
import es.calteto.firmaJava.libreria.xades.InterfazFirma;
import es.calteto.firmaJava.libreria.xades.InterfazObjetoDeFirma;
import es.calteto.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Acceso a los almacenes de certificados y filtros de la lista de certificados de firma.
 */
public class UtilidadFirmaElectronica {
	/** CN de un nombre X.500 en formato RFC 2253 (el primero, el más específico). */
	private static final Pattern CN = Pattern.compile("(?:^|,)CN=((?:\\\\.|[^,])*)");
	/** Proveedor NSS del perfil de Mozilla (NSS sólo admite uno por proceso) y su configuración. */
	private static Provider nss;
	/** Configuración con la que se creó nss. */
	private static String configuracionNss;

	/**
	 * Abre el almacén de certificados: el de Windows ("Windows-MY") o el del perfil de Mozilla (NSS).
	 * @param almacen Tipo de almacén.
	 * @param rutaProfileMozilla Carpeta del perfil de Mozilla; sólo para ese almacén.
	 * @return El almacén cargado.
	 * @throws FirmaXMLError Si no se puede abrir, con un mensaje para el usuario.
	 */
	public static synchronized KeyStore abrirAlmacen(EnumAlmacenCertificados almacen, String rutaProfileMozilla) throws FirmaXMLError {
		// Any value other than ALMACEN_MOZILLA, including null, selects the Windows store.
		final boolean mozilla = EnumAlmacenCertificados.ALMACEN_MOZILLA.equals(almacen);
		try {
			if (!mozilla) {
				// The Windows personal store needs no path, so rutaProfileMozilla is ignored on
				// this branch.
				final KeyStore ks = KeyStore.getInstance("Windows-MY");
				ks.load(null, null);
				return ks;
			}
			// The "sql:" prefix selects NSS's SQLite database format. The path is quoted so that
			// folders with spaces survive configuration parsing.
			final String configuracion = "--name=NSS\nnssSecmodDirectory=\"sql:" + rutaProfileMozilla + "\"\nnssModule=keystore\n";
			// The provider is replaced only when the path differs from the last one, so two
			// signatures on the same profile share one provider.
			if (!configuracion.equals(configuracionNss)) {
				nss = Security.getProvider("SunPKCS11").configure(configuracion);
				configuracionNss = configuracion;
			}
			final KeyStore ks = KeyStore.getInstance("PKCS11", nss);
			// The store is loaded with a zero-length password rather than null.
			ks.load(null, new char[0]);
			return ks;
		} catch (Exception e) {
			// The message key depends on the store type. rutaProfileMozilla fills placeholder {0}
			// wherever the chosen message contains one.
			throw new FirmaXMLError(MessageFormat.format(I18n.getResource(mozilla ? "libreria.almacen.text2"
					: "libreria.almacen.text1"), rutaProfileMozilla), e);
		}
	}

	/**
	 * Acceso a los certificados con clave privada de un almacén.
	 * @param almacen Tipo de almacén.
	 */
	public static InterfazFirma getSignatureInstance(final EnumAlmacenCertificados almacen) {
		// The lambda implements getAllCertificates. Its argument is passed as the profile path,
		// which abrirAlmacen uses only for Mozilla.
		return ruta -> {
			final KeyStore ks = abrirAlmacen(almacen, ruta);
			final Vector certificados = new Vector();
			try {
				for (String alias : Collections.list(ks.aliases())) {
					// Only key entries are kept, so certificates stored without a private key
					// never reach the signing list.
					if (ks.isKeyEntry(alias)) {
						certificados.add(ks.getCertificate(alias));
					}
				}
			} catch (Exception e) {
				// Enumeration failures are rethrown as FirmaXMLError, keeping the original message
				// and cause.
				throw new FirmaXMLError(e.getMessage(), e);
			}
			return certificados;
		};
	}

	/**
	 * Objeto que firma en XAdES con la clave del certificado elegido.
	 * @param almacen Almacén donde está la clave.
	 * @param cert Certificado del firmante.
	 * @param rutaProfileMozilla Carpeta del perfil de Mozilla.
	 * @param configuracion Configuración de la que se leen los parámetros de la firma.
	 */
	public static InterfazObjetoDeFirma getSignatureObject(EnumAlmacenCertificados almacen, X509Certificate cert,
			String rutaProfileMozilla, Configuracion configuracion) {
		return new FirmaXadesBes(almacen, cert, rutaProfileMozilla, configuracion);
	}

	/**
	 * Quita los certificados de autenticación del DNIe (emisor "AC DNIE…" sin uso de no repudio).
	 * @param certificados Vector de X509Certificate.
	 * @return Los demás certificados, en el mismo orden.
	 */
	public static Vector filtraDNIe(Vector certificados) {
		final Vector resultado = new Vector();
		for (Object o : certificados) {
			final X509Certificate c = (X509Certificate) o;
			final boolean[] usos = c.getKeyUsage();
			// Index 1 of keyUsage is nonRepudiation. A certificate whose issuer CN begins with "AC
			// DNIE" is kept only if that bit is set, and is dropped if it has no keyUsage at all.
			// A certificate from any other issuer is always kept.
			if (!obtenerCN(c.getIssuerX500Principal()).startsWith("AC DNIE") || (usos != null && usos[1])) {
				resultado.add(c);
			}
		}
		return resultado;
	}

	/**
	 * Deja los certificados cuyo emisor (p. ej. "CN=AC Pruebas, O=Pruebas, C=ES") contiene issuerDN.
	 * @param certificados Vector de X509Certificate.
	 * @param issuerDN Texto que debe contener el nombre del emisor.
	 */
	public static Vector filtraCertificados(Vector certificados, String issuerDN) {
		final Vector resultado = new Vector();
		for (Object o : certificados) {
			// This is a plain substring test on the toString form, which separates components with
			// ", ". For example, "AC Pruebas" matches "CN=AC Pruebas, O=Pruebas, C=ES". The
			// parameter is trimmed on every element.
			if (((X509Certificate) o).getIssuerX500Principal().toString().contains(issuerDN.trim())) {
				resultado.add(o);
			}
		}
		return resultado;
	}

	/**
	 * Nombre común (CN) de un nombre X.500, o el nombre entero si no tiene CN.
	 * @param nombre Nombre X.500.
	 */
	public static String obtenerCN(X500Principal nombre) {
		// getName() gives the RFC 2253 form, where escaped commas appear as "\,". The regex takes
		// the first CN and lets escaped characters through.
		final Matcher m = CN.matcher(nombre.getName());
		// unescapeValue turns "Perez\, Juan" into "Perez, Juan". A name without a CN falls back to
		// the whole toString form.
		return m.find() ? Rdn.unescapeValue(m.group(1)).toString() : nombre.toString();
	}
}

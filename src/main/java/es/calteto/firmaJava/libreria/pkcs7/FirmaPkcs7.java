/*
 * Produces an attached CMS SignedData over a byte array with a private key from the card store
 * opened by ValidaTarjeta. The caller must show the ValidaTarjeta dialog first and have the user
 * accept it, because the key, its alias and the provider that signs are all taken from the
 * KeyStore that the dialog leaves behind.
 */
package es.calteto.firmaJava.libreria.pkcs7;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma PKCS#7 (CMS SignedData) con la clave de la tarjeta.
 */
public class FirmaPkcs7 {

	/**
	 * Firma los datos con la clave de la tarjeta que corresponde al certificado.
	 * @param vt Diálogo del PIN, ya con el almacén de la tarjeta abierto.
	 * @param cert Certificado del firmante, del almacén de la tarjeta.
	 * @param datos Datos a firmar; van dentro de la firma.
	 * @return CMS SignedData en DER con los datos, el certificado y la firma SHA-256 con RSA.
	 * @throws Exception Si no se puede firmar.
	 */
	public static byte[] firmar(ValidaTarjeta vt, X509Certificate cert, byte[] datos) throws Exception {
		// This is null if the PIN dialog was cancelled or closed, so the dialog must have ended
		// through Aceptar.
		final KeyStore almacen = vt.getKeyStore();
		// La clave de la tarjeta se pide sin contraseña, como en FirmarAsistente2; firma el proveedor de la tarjeta.
		final PrivateKey clave = (PrivateKey) almacen.getKey(almacen.getCertificateAlias(cert), null);
		final CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
		// The content signer is bound to the store's own provider. The digest calculator provider
		// uses the default settings.
		generador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(almacen.getProvider()).build(clave), cert));
		// The signer certificate is embedded so a verifier can find the signer's key without any
		// other input.
		generador.addCertificate(new JcaX509CertificateHolder(cert));
		// Passing true encapsulates the data, so the result is attached; with false only the
		// signature would be carried.
		return generador.generate(new CMSProcessableByteArray(datos), true).getEncoded();
	}
}

/*
 * Tests PKCS#7 signing with the client's third wizard step, after ValidarCertificado1Test.pki has
 * prepared the certificates and the card. Each client is switched to PKCS#7 mode with a chosen
 * file list by setting its fields directly. The PIN dialog is filled in and accepted on the event
 * thread, and CerradorDialogos answers and records any message boxes. The tests check a wrong PIN
 * followed by a right one and a signature that verifies, that closing the PIN dialog leaves a
 * single step-1 panel, and that two files are refused.
 */
package es.calteto.firmaJava.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.calteto.firmaJava.libreria.pkcs7.ValidaTarjeta;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

/**
 * Firma PKCS#7 con la tarjeta SoftHSM a través de FirmarAsistente3.
 */
public class FirmaPkcs7Test {

	/** Cliente en modo PKCS#7 con la lista de ficheros dada. */
	private static ClienteDeFirma cliente(String... ficheros) throws Exception {
		final AtomicReference<ClienteDeFirma> ref = new AtomicReference<ClienteDeFirma>();
		SwingUtilities.invokeAndWait(() -> ref.set(new ClienteDeFirma()));
		ref.get().firmaPkcs7 = true;
		// A separate ArrayList copy, so the list can be changed later, unlike the fixed-size view
		// from Arrays.asList.
		ref.get().listaFicheros = new ArrayList(Arrays.asList(ficheros));
		return ref.get();
	}

	/** Escribe el PIN en el diálogo y pulsa su Aceptar. */
	private static void pin(ValidaTarjeta vt, String pin) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The first password field and the first button found in the PIN dialog are taken as
			// the PIN field and its Accept button.
			ValidarCertificado1Test.buscar(vt.getContentPane(), JPasswordField.class).get(0).setText(pin);
			ValidarCertificado1Test.buscar(vt.getContentPane(), JButton.class).get(0).doClick();
		});
	}

	/** Firma con FirmarAsistente3 en la ruta elegida; los errores se cierran y se guardan. */
	private static boolean firma(ClienteDeFirma cliente, ValidaTarjeta vt, File dir) throws Exception {
		final AtomicBoolean ok = new AtomicBoolean();
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The folder is passed with a trailing separator because the signer takes the
				// destination folder and file name as separate strings.
				ok.set(new FirmarAsistente3(cliente).firmar(vt, dir.getPath() + File.separator, "firmado.p7s"));
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so they are wrapped; invokeAndWait
				// then rethrows them inside InvocationTargetException, and the test fails.
				throw new IllegalStateException(e);
			}
		});
		return ok.get();
	}

	@Test
	public void firmaConLaTarjetaEnLaRutaElegida() throws Exception {
		ValidarCertificado1Test.pki();
		final File dir = Files.createTempDirectory("p7").toFile();
		final File datos = new File(dir, "a.txt");
		Files.write(datos.toPath(), "hola".getBytes());
		final ClienteDeFirma cliente = cliente(datos.getPath());
		final ValidaTarjeta vt = new ValidaTarjeta(cliente);
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			// PIN 0000 must leave no key store and show the wrong-PIN message; PIN 1234 then opens
			// the store.
			pin(vt, "0000");
			assertNull(vt.getKeyStore());
			assertTrue(cerrador.mostro("pkcs7.valtarjeta.text5"));
			pin(vt, "1234");
			// The certificate with alias Usuario Valido becomes the client's signing certificate.
			final X509Certificate cert = (X509Certificate) vt.getKeyStore().getCertificate("Usuario Valido");
			cliente.cert = cert;
			assertTrue(firma(cliente, vt, dir));
			final CMSSignedData firmado = new CMSSignedData(Files.readAllBytes(new File(dir, "firmado.p7s").toPath()));
			// The signature is verified with that same certificate, and the signed content must be
			// embedded as exactly the bytes of "hola".
			assertTrue(firmado.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			assertArrayEquals("hola".getBytes(), (byte[]) firmado.getSignedContent().getContent());
		}
	}

	@Test
	public void cerrarElDialogoDelPinVuelveAUnSoloPaso1() throws Exception {
		ValidarCertificado1Test.pki();
		final ClienteDeFirma cliente = cliente("a.txt");
		final AtomicBoolean fallo = new AtomicBoolean();
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			// FirmarAsistente2 is built asynchronously so that this thread can find and close the
			// PIN dialog it opens.
			SwingUtilities.invokeLater(() -> {
				try {
					new FirmarAsistente2(cliente);
				} catch (Exception e) {
					fallo.set(true);
				}
			});
			FirmarAsistente2Test.cerrarVentana(SwingUtilities.getWindowAncestor(FirmarAsistente2Test.esperar(JPasswordField.class, null)));
			// Waits about 10 seconds at most for the constructor to fail once the dialog has been
			// closed.
			for (int i = 0; i < 100 && !fallo.get(); i++) {
				Thread.sleep(100);
			}
			assertFalse(cerrador.mostro("cliente.firasist2.text6"));
		}
		assertTrue(fallo.get());
		assertEquals(1, ValidarCertificado1Test.buscar(cliente.getContentPane(), FirmarAsistente1.class).size());
	}

	@Test
	public void pkcs7RechazaDosFicheros() throws Exception {
		final File dir = Files.createTempDirectory("p7").toFile();
		System.setProperty("user.home", dir.getPath());
		try (CerradorDialogos cerrador = new CerradorDialogos()) {
			// A null ValidaTarjeta is enough: with two files, signing is refused before the card
			// is used.
			assertFalse(firma(cliente("a.txt", "b.txt"), null, dir));
			assertTrue(cerrador.mostro("cliente.firasist3.text33"));
		}
		// A refused signature must leave no output file.
		assertFalse(new File(dir, "firmado.p7s").exists());
	}
}

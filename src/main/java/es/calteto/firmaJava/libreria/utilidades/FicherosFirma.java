package es.calteto.firmaJava.libreria.utilidades;
import java.io.File;
public class FicherosFirma {
	public static void setFicheros(File[] ficheros) { throw new UnsupportedOperationException("pendiente"); }
}

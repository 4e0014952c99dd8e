package es.calteto.firmaJava.libreria.utilidades;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
public class Utilidades {
	public static void writeInputStream(File origen, File adjunto, Writer destino) throws IOException { throw new UnsupportedOperationException("pendiente"); }
}

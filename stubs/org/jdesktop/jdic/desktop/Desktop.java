package org.jdesktop.jdic.desktop;
import java.io.File;
public class Desktop {
	public static void open(File fichero) throws Exception { throw new UnsupportedOperationException("pendiente"); }
}

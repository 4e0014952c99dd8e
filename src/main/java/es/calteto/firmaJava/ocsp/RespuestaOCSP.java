package es.calteto.firmaJava.ocsp;
public class RespuestaOCSP {
	public RespuestaOCSP() { throw new UnsupportedOperationException("pendiente"); }
	public RespuestaOCSP(int nroRespuesta, String mensajeRespuesta) { throw new UnsupportedOperationException("pendiente"); }
	public int getNroRespuesta() { throw new UnsupportedOperationException("pendiente"); }
	public String getMensajeRespuesta() { throw new UnsupportedOperationException("pendiente"); }
}

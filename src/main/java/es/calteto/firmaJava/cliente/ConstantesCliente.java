package es.calteto.firmaJava.cliente;

/**
 * Interfaz común de las pantallas del cliente de firma. La implementan la
 * ventana principal y los pasos de los asistentes; hoy no declara constantes.
 */
public interface ConstantesCliente {
}

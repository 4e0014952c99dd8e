/*
 * Sources from which the signing certificates and their private keys are read.
 */
package es.calteto.firmaJava.configuracion;

/**
 * Formatos de firma XAdES admitidos, de menor a mayor. El cliente compara por el
 * orden de declaración, así que no debe alterarse.
 */
public enum EnumFormatoFirma {
	XAdES_BES, XAdES_T, XAdES_C, XAdES_X, XAdES_XL
}

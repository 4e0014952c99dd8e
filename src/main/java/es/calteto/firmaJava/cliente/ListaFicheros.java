/*
 * Serves an ArrayList's elements by index as a Swing list model.
 */
package es.calteto.firmaJava.cliente;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

public class ListaFicheros extends AbstractListModel
{
 ArrayList  componentes = null;

 public ListaFicheros( ArrayList lista ) 	{
  // The caller's list is kept itself, not copied, and must not be null.
  componentes = lista;
 }

 public int getSize()  {
    return componentes.size();
 }

 public Object getElementAt( int index )  {
    return componentes.get( index );
 }


}

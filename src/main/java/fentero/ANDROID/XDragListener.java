/*
 * Interface for drag participants that supply a source table and a parent controller.
 */
package fentero.ANDROID;

import java.util.Hashtable;

public interface XDragListener {
		Hashtable getSource( );
		XController getParentController();
}

/*
 * Contract for a view that accepts drops: it may refuse a source and is told when a drag enters,
 * exits or drops.
 */
package no.garvavo.diabetesdiary.dragdrop;

import android.view.View;

public interface DropTarget {
	boolean allowDrop(DragSource dragSource);
	
	View dragDropView();
	
	void onDrop(DragSource dragSource);
	
	void onDragEnter(DragSource dragSource);
	
	void onDragExit(DragSource dragSource);
}

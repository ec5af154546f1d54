/*
 * Contract for a draggable view: it supplies clip data and its view, may refuse a drag, and hears
 * the outcome.
 */
package no.garvavo.diabetesdiary.dragdrop;

import android.content.ClipData;
import android.view.View;

public interface DragSource {
	ClipData clipDataForDragDrop();
	
	View dragDropView();
	
	boolean allowDrag();
	
	void onDragStarted();
	
	void onDropCompleted(DropTarget dropTarget, boolean success);
}

/*
 * Hooks for a coordinator that gates drag and drop and hears when a drag starts and ends.
 */
package no.garvavo.diabetesdiary.dragdrop;

public interface DragDropPresenter {
	boolean isDragDropEnabled();
	
	void onDragStarted(DragSource dragSource);
	
	void onDropCompleted(DropTarget dropTarget, boolean success);
}

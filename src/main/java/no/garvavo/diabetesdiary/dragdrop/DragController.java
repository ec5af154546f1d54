package no.garvavo.diabetesdiary.dragdrop;

import android.view.DragEvent;
import android.view.View;

/**
 * Ties a drag and drop session together: starts a platform drag for a DragSource and passes the
 * drag events that reach a view to the DropTarget it is, and the outcome to the source and the
 * presenter.
 */
public class DragController implements View.OnDragListener {
	private final DragDropPresenter mPresenter;
	private DragSource mDragSource;
	private DropTarget mDropTarget;

	public DragController(DragDropPresenter presenter) {
		mPresenter = presenter;
	}

	/** Starts dragging v if drag and drop is enabled and v is a source that allows it. */
	public boolean startDrag(View v) {
		if (!mPresenter.isDragDropEnabled() || !(v instanceof DragSource))
			return false;
		DragSource source = (DragSource) v;
		if (!source.allowDrag())
			return false;
		mDragSource = source;
		mDropTarget = null;
		mPresenter.onDragStarted(source);
		source.onDragStarted();
		return v.startDrag(source.clipDataForDragDrop(), new View.DragShadowBuilder(v), source, 0);
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		DragSource source = mDragSource;
		if (source == null || !(v instanceof DropTarget))
			return false;
		DropTarget target = (DropTarget) v;
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			return true;
		case DragEvent.ACTION_DRAG_ENTERED:
			target.onDragEnter(source);
			return true;
		case DragEvent.ACTION_DRAG_EXITED:
			target.onDragExit(source);
			return true;
		case DragEvent.ACTION_DROP:
			if (!target.allowDrop(source))
				return false;
			target.onDrop(source);
			mDropTarget = target;
			return true;
		case DragEvent.ACTION_DRAG_ENDED:
			// Every listening view gets this event; the source view reports the outcome once.
			if (v == source.dragDropView()) {
				boolean success = mDropTarget != null;
				source.onDropCompleted(mDropTarget, success);
				mPresenter.onDropCompleted(mDropTarget, success);
				mDragSource = null;
			}
			return true;
		default:
			return true;
		}
	}
}

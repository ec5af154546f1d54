/*
 * An image view in a grid that is both a drag source and a drop target for arranging icons.
 * Dropping one cell onto another swaps their drawables and resourceId values. The first three
 * children of the parent grid are then mapped to a three-byte screen configuration, which is sent
 * through PebbleDatasource. A non-negative mCellNumber marks a cell as placed in the grid; cells
 * left at -1 refuse drops and ignore highlight changes. mEmpty blocks dragging and clicks, and it
 * is cleared when a drop lands on the cell or onDropCompleted reports success.
 */
package no.garvavo.diabetesdiary.dragdrop;

import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.extdatasource.PebbleDatasource;

public class ImageCell extends ImageView implements DragSource, DropTarget {
	// If true, a question mark is displayed.
	public boolean mEmpty = false;

	/**
	 * Grid position, -1 until an adapter assigns one; negative values turn off drop acceptance and
	 * background changes.
	 */
	public int mCellNumber = -1;
	/**
	 * Drawable resource currently shown, kept in step with the image so onDrop can swap it and map
	 * it to a config byte.
	 */
	public int resourceId = -1;

	public GridView mGrid;

	private Context mContext;

	public ImageCell(Context context) {
		super(context);
		mContext = context;
	}

	public ImageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ImageCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/////////////////////////
	// DragSource
	/////////////////////////
	@Override
	public ClipData clipDataForDragDrop() {
		return null;
	}
	@Override
	public View dragDropView() {
		return this;
	}
	@Override
	public boolean allowDrag() {
		return !mEmpty;
	}
	
	@Override
	public void onDragStarted() {
        if (mCellNumber >= 0) {
            invalidate();
        }
	}
	
	@Override
	public void onDropCompleted(DropTarget dropTarget, boolean success) {
        if (mCellNumber >= 0) {
            invalidate();
        }

        // A failed drop restores the normal background colour on cells that are placed in the
        // grid.
        if (success) {
            mEmpty = false;
        } else {
            if (mCellNumber >= 0) {
                setBackgroundResource(R.color.blue_black);      
            }
        }
	}

	/////////////////////////
	// DropTarget
	/////////////////////////
	@Override
	public boolean allowDrop(DragSource dragSource) {
        if (dragSource == this) {
            // Not allowed to drop into itself
            return false;
        }
        // Only cells placed in the grid, with a non-negative number, accept drops.
        return (mCellNumber >= 0);
	}
	
	@Override
	public void onDrop(DragSource dragSource) {
		mEmpty = false;

		setBackgroundResource(R.color.blue_black);

		// The source view must be an ImageCell, or the casts below throw ClassCastException; d1 is
		// read before this image is replaced so it can be handed back to the source.
		ImageView v2 = (ImageView) dragSource.dragDropView();
		Drawable d1 = getDrawable();
		Drawable d2 = v2.getDrawable();
		// With no drawable on the source nothing is swapped, but the configuration below is still
		// rebuilt and sent.
		if (d2 != null) {
			setImageDrawable(d2);

			// Swap resources
			ImageCell ic = (ImageCell) v2;
			int rx = ic.resourceId;
			ic.resourceId = resourceId;
			resourceId = rx;

			v2.setImageDrawable(d1);
			invalidate();
			v2.invalidate();
		}

		// A slot whose cell shows none of the three mapped drawables keeps its value from this
		// array.
		byte[] screenConfig = {3, 2, 1};	// Default
		
		// Reads the first three children of this cell's parent, so that grid must hold at least
		// three ImageCells.
		GridView gridView = (GridView) getParent();
		for (int i=0; i<3; i++) {
			ImageCell imageCell = (ImageCell) gridView.getChildAt(i);
			int resId = imageCell.resourceId;

			// For example, cutlery, syringe and question mark in the first three cells give {3, 2,
			// 1}, and glucose, syringe, cutlery give {1, 2, 3}.
			if (resId == R.drawable.syringe)
				screenConfig[i] = 2;
			else if (resId == R.drawable.cutlery)
				screenConfig[i] = 3;
			else if (resId == R.drawable.glucose)
				screenConfig[i] = 1;
		}
		
		// Each drop builds a new PebbleDatasource, gives it the array and sends it.
		PebbleDatasource pd = new PebbleDatasource(mContext);
		pd.setScreenConfig(screenConfig);
		pd.sendConfig();
	}
	
	@Override
	public void onDragEnter(DragSource dragSource) {
		// Cells outside the grid keep their background while a drag hovers over them.
		if (mCellNumber < 0)
			return;

        if (mCellNumber >= 0) {
        	setBackgroundResource(R.color.chart_blue);
        }
	}
	
	@Override
	public void onDragExit(DragSource dragSource) {
        // Leaving the cell restores the normal background after the highlight set in onDragEnter.
        if (mCellNumber < 0)
            return;

        if (mCellNumber >= 0) {
            setBackgroundResource(R.color.blue_black);
        }
    }

	/////////////////////////
	// User interface
	/////////////////////////
	public boolean isEmpty() {
		return mEmpty;
	}

	@Override
	public boolean performClick() {
		// Empty cells return false here, so no click or long-click listener runs for them.
		if (mEmpty)
			return false;

		return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		if (mEmpty)
			return false;

		return super.performLongClick();
	}
}

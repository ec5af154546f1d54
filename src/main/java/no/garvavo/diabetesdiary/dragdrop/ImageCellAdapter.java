/*
 * Supplies three ImageCells to a GridView, each starting as an empty question-mark cell. getView
 * sizes new cells from dimension resources and clears the image of recycled ones. It then records
 * the position, drawable id and parent grid on the cell and attaches the drag listener and the
 * touch, click and long-click listeners. The context passed in must implement
 * View.OnTouchListener, View.OnClickListener and View.OnLongClickListener, because getView casts
 * it to each.
 */
package no.garvavo.diabetesdiary.dragdrop;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import no.garvavo.diabetesdiary.R;

public class ImageCellAdapter extends BaseAdapter {
	private Context mContext;
	
	/**
	 * Null when built with the one-argument constructor; whatever is held here is set on every
	 * cell in getView.
	 */
	private View.OnDragListener mDragListener = null;

	/**
	 * Last parent passed to getView; cells store it as mGrid, so it must be a GridView or the cast
	 * throws.
	 */
	public ViewGroup mParentView = null;

	public ImageCellAdapter(Context context) {
		mContext = context;
		mDragListener = null;
	}

	public ImageCellAdapter(Context context, View.OnDragListener dragListener) {
		mContext = context;
		mDragListener = dragListener;
	}

	@Override
	public int getCount() {
		Resources resources = mContext.getResources();
		// The count is three, which matches the three slots ImageCell.onDrop reads from the grid.
		return 3;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources resources = mContext.getResources();
		int itemWidth  = resources.getDimensionPixelSize(R.dimen.grid_cell_width);
		int itemHeight = resources.getDimensionPixelSize(R.dimen.grid_cell_height);
		int spacing    = resources.getDimensionPixelSize(R.dimen.grid_cell_padding);
					
		mParentView = parent;

		ImageCell imageCell;

		if (convertView == null) {  // if it's not recycled, initialize some attributes
			imageCell = new ImageCell(mContext);
			imageCell.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			imageCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageCell.setPadding(spacing, spacing, spacing, spacing);
		} else {
			imageCell = (ImageCell) convertView;
			// Recycled cells keep their old state, so every field below is reset on each call.
			imageCell.setImageDrawable(null);
		}

		int resId = 0;			
		// getCount limits positions to 0 through 2, and each one starts with the question-mark
		// drawable.
		switch (position) {
		case 0:
			// Question mark
			resId = R.drawable.question_mark;
			break;
		case 1:
			resId = R.drawable.question_mark;
			break;
		case 2:
			resId =	R.drawable.question_mark;
			break;
		}
	
		imageCell.setImageDrawable(resources.getDrawable(resId));

		imageCell.mCellNumber = position;
		imageCell.resourceId = resId;
		imageCell.mGrid = (GridView)mParentView;
		
		// Cells start empty, so they cannot be dragged or clicked until a drop fills them.
		imageCell.mEmpty = true;
	
		imageCell.setOnDragListener(mDragListener);
		imageCell.setBackgroundResource(R.color.blue_black);
		imageCell.setOnTouchListener((View.OnTouchListener) mContext);
		imageCell.setOnClickListener((View.OnClickListener) mContext);
		imageCell.setOnLongClickListener((View.OnLongClickListener) mContext);
		
		return imageCell;
	}
}

/*
 * Wraps a ListView in a table-style API: a DataSource gives the row count and builds each row
 * view, and a Delegate gives row heights, vets taps and sees each cell before it is shown.
 * TableAdapter.getView sets cellWidth, cellHeight and the cell field before it asks the data
 * source for a row. That means cellWithIdentifier and dequeueReusableCellWithIdentifier only
 * return a sized or recycled cell when called from inside that callback. Every padding setter here
 * keeps the right padding shadowWidth pixels wider than asked, and draw paints a gradient shadow
 * into that strip.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class TableView extends ListView {

	/**
	 * Row positions are passed as boxed Integers, and tableViewWillSelectRowAtIndexPath may return
	 * a different row to select, or null to cancel the tap.
	 */
	interface Delegate {
		float tableViewHeightForRowAtIndexPath (TableView tableView, Integer indexPath);
		Integer tableViewWillSelectRowAtIndexPath (TableView tableView, Integer indexPath);
		void tableViewDidSelectRowAtIndexPath (TableView tableView, Integer indexPath);
		void tableViewWillDisplayCell (TableView tableView, ViewGroup cell, Integer indexPath);
	}
	
	interface DataSource {
		/**
		 * Only section 0 is ever asked for, because TableAdapter.getCount passes 0.
		 */
		int tableViewNumberOfRowsInSection (TableView tableView, int section);
		ViewGroup tableViewCellForRowAtIndexPath (TableView tableView, Integer indexPath);
	}
	
	private TableAdapter adapter;
	private Delegate delegate;
	private Paint shadowPaint;
	/**
	 * Width in pixels of the right-hand shadow strip; it is added to the right padding so rows are
	 * laid out clear of the shadow.
	 */
	private int shadowWidth = 5;
		
	protected TableView(Context context) {
		super(context);
		initControl();
	}

	protected TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	protected TableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}
	
	private void initControl() {
		// A transparent selector and no divider leave all row styling to the cells the data source
		// builds.
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setDivider(null);
		setDividerHeight(0);
		ViewUtils.disableViewOverscroll(this);
		setCacheColorHint(Color.TRANSPARENT);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (delegate != null) {
					Integer indexPath = position;
					// The delegate may redirect the tap to another row, or return null, in which
					// case tableViewDidSelectRowAtIndexPath is skipped.
					indexPath = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, indexPath);
					if (indexPath != null) {
						delegate.tableViewDidSelectRowAtIndexPath(TableView.this, indexPath);
					}
				}
			}
		});
		// Reserves the default 5-pixel shadow strip on the right before any insets are set.
		setPadding(0, 0, shadowWidth, 0);
	}

	protected void setDataSource(DataSource dataSource) {
		// A new adapter is made for each data source; reloadData and reloadRowsAtIndexPaths use
		// this adapter, so this must be called first.
		adapter = new TableAdapter(dataSource);
		setAdapter(adapter);
	}
	
	protected void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	protected void setContentInsets(EdgeInsets edgeInsets) {
		// Example: insets with right 10 and the default shadowWidth 5 give a right padding of 15.
		setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right + shadowWidth, edgeInsets.bottom);
	}

	public void setShadowWidth(int shadowWidth) {
		// Swaps the old strip width for the new one in the right padding: with padding 15 and
		// width 5, setting 8 gives 15 - 5 + 8 = 18. The cached paint is dropped so draw rebuilds
		// the gradient at the new width.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() - this.shadowWidth + shadowWidth, getPaddingBottom());
		this.shadowWidth = shadowWidth;
		shadowPaint = null;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The cached gradient is placed at the old right edge, so a resize forces draw to build it
		// again.
		shadowPaint = null;
	}

	protected int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}
	
	protected void reloadData() {
		adapter.notifyDataSetChanged();
	}
	
	protected void reloadRowsAtIndexPaths(ArrayList indexPaths) {
		// Only rows now on screen are passed back through getView, and a row's child index is its
		// position minus the first visible position: row 12 with row 10 first on screen is child
		// 2.
		int start = getFirstVisiblePosition();
		int end = getLastVisiblePosition();
		for (Integer position : (ArrayList<Integer>)indexPaths) {
			if (position >= start && position <= end) {
				View view = getChildAt(position - start);
				adapter.getView(position, view, this);
			}
		}
	}

	protected void scrollToRowAtIndexPath(Integer indexPath) {
		smoothScrollToPosition(indexPath);
	}
	
	// Recycled view handed to the data source while TableAdapter.getView is running
	private ViewGroup cell;
	private int cellWidth, cellHeight;

	protected ViewGroup cellWithIdentifier(String identifier) {
		// A fresh RelativeLayout, tagged with identifier and sized to the row being built, so a
		// later getView can match it in dequeueReusableCellWithIdentifier.
		ViewGroup cell = new RelativeLayout(getContext());
		cell.setTag(identifier);
		cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
		cell.layout(0, 0, cellWidth, cellHeight);
		return cell;
	}
	
	protected ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
		// Returns the recycled view only when its tag equals identifier, resized to the current
		// row; otherwise null, and a new cell is needed.
		ViewGroup reusableCell = null;
		if (cell != null) {
			String currentIdentifier = cell.getTag().toString();
			if (currentIdentifier.equals(identifier)) {
				cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
				cell.layout(0, 0, cellWidth, cellHeight);
				reusableCell = cell;
			}
		}
		return reusableCell;
	}
	
	private class TableAdapter extends BaseAdapter {
		
		private DataSource dataSource;
		
		private TableAdapter(DataSource dataSource) {
			this.dataSource = dataSource;
		}
		
		@Override
		public int getCount() {
			return dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup viewGroup) {
			// Publishes the recycled view before calling the data source, so
			// dequeueReusableCellWithIdentifier can hand it back.
			cell = (ViewGroup)view;
			cellWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			// Without a delegate every row gets height 0.
			cellHeight = 0;
			if (delegate != null) {
				cellHeight = (int)delegate.tableViewHeightForRowAtIndexPath(TableView.this, position);
			}
			cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
			if (delegate != null) {
				delegate.tableViewWillDisplayCell(TableView.this, cell, position);
			}
			view = cell;
			// Cleared afterwards so a recycled view can only be dequeued during its own getView
			// call.
			cell = null;
			return view;
		}

		public int getItemViewType(int position) {
			// With one view type ListView may pass any row's old view to any other row, so the
			// identifier tag check decides reuse.
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}
	};
	
	@Override
	public void draw(Canvas canvas) {
		// Keep the list content out of the shadow strip, then paint the shadow along the right edge
		if (shadowWidth > 0) {
			// Keeps list content out of the strip: on a 300-pixel-wide canvas with width 5,
			// content is clipped to x below 295.
			canvas.clipRect(0, 0, canvas.getWidth() - shadowWidth, canvas.getHeight());
		}
		super.draw(canvas);
		if (shadowWidth > 0) {
			// REPLACE widens the clip back to the whole canvas so the strip itself can be painted.
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
			if (shadowPaint == null) {
				// The gradient runs from dark gray at the strip's left edge to transparent at the
				// view's right edge. It is built on first draw, and again after a resize or a new width.
				Shader shadowShader = new LinearGradient(0, 0, shadowWidth, 0, Color.DKGRAY, Color.TRANSPARENT, Shader.TileMode.CLAMP);
				Matrix trans = new Matrix();
				// Moves the gradient, built from x 0 to shadowWidth, so it starts at the strip's
				// left edge.
				trans.setTranslate(getWidth() - shadowWidth, 0);
				shadowShader.setLocalMatrix(trans);
				shadowPaint = new Paint();
				shadowPaint.setShader(shadowShader);
			}
			canvas.drawRect(getWidth() - shadowWidth, 0, getWidth(), getHeight(), shadowPaint);
		}
	}
}

/*
 * Lays out one cell per document in a sideways-scrolling grid that is filled column by column; a
 * cell's height comes from the row count and its width is two thirds of that. setDocuments sorts
 * by updated date, reuses the cells already built and builds the missing ones, and a half-second
 * poll keeps each cell's button and progress bar in step with its document's download. The
 * delegate hears of every cell that is added, refreshed, removed or rendered, and rendering
 * reports the cell's distance from the viewport centre. The delegate must be set before documents
 * are given, because each of these calls goes to it.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Documents in cells that scroll sideways, in rows that the subclass gives. A cell holds views
 * tagged 1 (cover), 3 (name, a Label), 4 (the Download / Read button) and 5 (download progress).
 * Choosing a downloaded document selects it and sends event 2. With no documents the blank error
 * message shows.
 */
public abstract class AbstractDocumentPicker extends FrameLayout implements Control {

	private final Control.EventManager eventManager = new Control.EventManager(this);

	private DocumentPickerDelegate delegate;
	private boolean showName;
	private boolean showButton;
	/**
	 * Sort direction for setDocuments; it is read when sorting, so a change shows on the next
	 * call.
	 */
	protected boolean mostRecentFirst = true;
	protected boolean shouldSnap;
	/** Whether a margin centres the first and last columns. */
	protected boolean centreCells;

	/**
	 * Kept in display order: index i matches child i of content, which renderCells relies on.
	 */
	private ArrayList<Document> documents = new ArrayList<Document>();
	/**
	 * Cells kept per document across setDocuments calls, so a document shown again keeps its cover
	 * and controls.
	 */
	private final HashMap<Document, View> cells = new HashMap<Document, View>();
	private Document selectedDocument;

	private final Scroller scroller;
	private final Cells content;
	private final TextView blankLabel;
	/**
	 * viewportWidth comes from the picker's own measure; the others are set by Cells.onMeasure and
	 * used for layout and snapping.
	 */
	private int viewportWidth, cellWidth, cellHeight, side;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			refreshCells();
		}
	};

	protected AbstractDocumentPicker(Context context) {
		super(context);
		scroller = new Scroller(context);
		content = new Cells(context);
		scroller.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ViewUtils.disableViewOverscroll(scroller);
		scroller.setHorizontalScrollBarEnabled(false);
		addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		blankLabel = new TextView(context);
		blankLabel.setGravity(Gravity.CENTER);
		addView(blankLabel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Rows of cells in the current orientation. */
	protected abstract int numberOfRows();

	/** Whether the first cell takes the whole height (and as many columns as there are rows). */
	protected boolean heroFirst() {
		return false;
	}

	/** Shows these documents (null or empty: the blank error message), keeping the cells of those already shown. */
	public void setDocuments(List<Document> documents) {
		ArrayList<Document> sorted = new ArrayList<Document>();
		if (documents != null) {
			sorted.addAll(documents);
		}
		Collections.sort(sorted, new Comparator<Document>() {
			@Override
			public int compare(Document a, Document b) {
				// Newest first by default: if b is later, b.compareTo(a) is positive, so b sorts
				// ahead.
				return mostRecentFirst ? b.updatedDate().compareTo(a.updatedDate()) : a.updatedDate().compareTo(b.updatedDate());
			}
		});
		// Detaches every cell first, so kept cells can be added back in the new order without
		// still having a parent.
		content.removeAllViews();
		for (Document document : this.documents) {
			if (!sorted.contains(document)) {
				// The delegate is handed the removed cell, which is taken out of the cache here.
				delegate.documentPickerDidRemoveDocument(this, document, cells.remove(document));
			}
		}
		this.documents = sorted;
		for (Document document : sorted) {
			View cell = cells.get(document);
			if (cell == null) {
				cell = makeCell(document);
				cells.put(document, cell);
			}
			content.addView(cell);
		}
		blankLabel.setVisibility(sorted.isEmpty() ? VISIBLE : GONE);
		scroller.setVisibility(sorted.isEmpty() ? GONE : VISIBLE);
		// Brings new cells up to date at once and restarts the poll.
		refreshCells();
	}

	public Document selectedDocument() {
		return selectedDocument;
	}

	public void setDelegate(DocumentPickerDelegate delegate) {
		this.delegate = delegate;
	}

	public void setShouldShowDocumentName(boolean show) {
		showName = show;
	}

	public void setShouldShowDownloadButton(boolean show) {
		showButton = show;
	}

	public void setBlankErrorMessage(String message) {
		blankLabel.setText(message);
	}

	private View makeCell(final Document document) {
		Context context = getContext();
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		// 8 density-independent pixels, for example 16 px at density 2.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		cell.setPadding(pad, pad, pad, pad);
		OnClickListener tap = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a fully downloaded document can be chosen; before that a cover tap does
				// nothing, and only the button starts the download.
				if (document.downloadProgress() >= 1) {
					selectedDocument = document;
					sendActionsForControlEvents(2);
				} else if (v instanceof Button) {
					document.download();
					// Refreshes at once, so the progress bar replaces the button without waiting
					// for the next poll.
					refreshCells();
				}
			}
		};
		final ImageView cover = new ImageView(context);
		cover.setTag(1);
		cover.setOnClickListener(tap);
		// Zero height with weight 1 lets the cover take whatever height the name and the bottom
		// row leave.
		cell.addView(cover, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		if (showName) {
			Label name = new Label(context);
			name.setTag(3);
			name.setText(document.title());
			name.setGravity(Gravity.CENTER);
			name.setSingleLine();
			cell.addView(name);
		}
		// The progress takes the button's place while the document downloads.
		FrameLayout bottom = new FrameLayout(context);
		if (showButton) {
			Button button = new Button(context);
			button.setTag(4);
			button.setOnClickListener(tap);
			bottom.addView(button, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setTag(5);
		progress.setMax(100);
		bottom.addView(progress, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		cell.addView(bottom);
		// The cover is fetched off the main thread and set back through the main queue, so
		// building a cell does not wait on the network.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap image = BitmapUtils.decodeByteArray(DataUtils.dataWithContentsOfURL(document.coverURL()));
				Dispatch.mainQueue().post(new Runnable() {
					@Override
					public void run() {
						cover.setImageBitmap(image);
					}
				});
			}
		}).start();
		// Called after the standard views exist, so the delegate can find them by tag or add its
		// own.
		delegate.documentPickerDidAddControlsForDocument(this, document, cell);
		return cell;
	}

	/** Brings each cell up to its document's state, every half second while the picker is attached. */
	private void refreshCells() {
		// Cancels any pending poll first, so repeated calls never stack several polls.
		removeCallbacks(poll);
		for (Document document : documents) {
			View cell = cells.get(document);
			float progress = document.downloadProgress();
			boolean downloading = document.isDownloading();
			Button button = (Button) cell.findViewWithTag(4);
			if (button != null) {
				button.setText(progress >= 1 ? "Read" : "Download");
				// INVISIBLE rather than GONE keeps the button's space, so the bottom row keeps its
				// height while the bar takes its place.
				button.setVisibility(downloading ? INVISIBLE : VISIBLE);
			}
			ProgressBar bar = (ProgressBar) cell.findViewWithTag(5);
			// The fraction goes onto the 0–100 scale set by setMax; for example, 0.42 becomes 42.
			bar.setProgress((int) (progress * 100));
			bar.setVisibility(downloading ? VISIBLE : INVISIBLE);
			delegate.documentPickerDidRefreshDocument(this, document, cell);
		}
		// Polling stops when there is nothing to show or the picker is detached;
		// onAttachedToWindow starts it again.
		if (!documents.isEmpty() && getWindowToken() != null) {
			postDelayed(poll, 500);
		}
	}

	/** Tells the delegate each cell's offset from the centre, in cell widths. */
	private void renderCells() {
		// The viewport centre, in content coordinates.
		float centre = scroller.getScrollX() + scroller.getWidth() / 2f;
		for (int i = 0; i < content.getChildCount(); i++) {
			View cell = content.getChildAt(i);
			// Example: with cellWidth 200, scrollX 0 and width 600 the centre is 300; a cell at
			// left 400 has its centre at 500, so its offset is 1.0.
			delegate.documentPickerWillRenderDocument(this, documents.get(i), cell, (cell.getLeft() + cell.getWidth() / 2f - centre) / cellWidth);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshCells();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(poll);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Stored before super.onMeasure, which measures Cells, whose side margin reads this value.
		viewportWidth = MeasureSpec.getSize(widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int span(int i) {
		return i == 0 && heroFirst() ? numberOfRows() : 1;
	}

	private int slot(int i) {
		// With a hero, the first cell fills a rows-by-rows block, so later cells skip rows*rows-1
		// slots: with 2 rows, cell 1 goes to slot 4, which is column 2, row 0.
		return i == 0 || !heroFirst() ? i : i + numberOfRows() * numberOfRows() - 1;
	}

	/** The cells, column by column, each column numberOfRows() high. */
	private class Cells extends ViewGroup {

		Cells(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int rows = numberOfRows();
			cellHeight = height / rows;
			// Portrait cells: a height of 900 px with 3 rows gives cells 300 high and 200 wide.
			cellWidth = cellHeight * 2 / 3;
			// Half of what the viewport leaves after one cell, so scrolling to c*cellWidth puts
			// column c in the centre.
			side = centreCells ? Math.max(0, (viewportWidth - cellWidth) / 2) : 0;
			int columns = 0;
			for (int i = 0; i < getChildCount(); i++) {
				int span = span(i);
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(span * cellWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(span * cellHeight, MeasureSpec.EXACTLY));
				// The last child sets the width: its column plus its span.
				columns = slot(i) / rows + span;
			}
			setMeasuredDimension(2 * side + columns * cellWidth, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int rows = numberOfRows();
			for (int i = 0; i < getChildCount(); i++) {
				View cell = getChildAt(i);
				// Slots fill a column top to bottom before the next one: with 3 rows, slot 4 is
				// column 1, row 1.
				int x = side + slot(i) / rows * cellWidth, y = slot(i) % rows * cellHeight;
				cell.layout(x, y, x + cell.getMeasuredWidth(), y + cell.getMeasuredHeight());
			}
			renderCells();
		}
	}

	/** Scrolls the cells; with shouldSnap it stops with a column in the centre. */
	private class Scroller extends HorizontalScrollView {

		private boolean flung;

		Scroller(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			renderCells();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Reset for each event; fling, which super may call on release, sets it so that a
			// fling is not snapped a second time.
			flung = false;
			boolean handled = super.onTouchEvent(event);
			int action = event.getActionMasked();
			if (shouldSnap && !flung && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
				snap(0);
			}
			return handled;
		}

		@Override
		public void fling(int velocityX) {
			if (shouldSnap) {
				flung = true;
				snap(velocityX);
			} else {
				super.fling(velocityX);
			}
		}

		/** Scrolls to the nearest column, or the next one in the fling's direction. */
		private void snap(int velocityX) {
			float column = getScrollX() / (float) cellWidth;
			// cellWidth 200 and scrollX 250 give 1.25: a rightward fling goes to column 2, a
			// leftward one to column 1, and a plain release rounds to column 1.
			int target = velocityX > 0 ? (int) Math.ceil(column) : velocityX < 0 ? (int) Math.floor(column) : Math.round(column);
			// Without a side margin this lines the column's left edge up with the viewport's; with
			// centreCells the margin centres the column.
			smoothScrollTo(target * cellWidth, 0);
		}
	}

	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		eventManager.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		eventManager.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		eventManager.sendActionsForControlEvents(controlEvents, this);
	}
}

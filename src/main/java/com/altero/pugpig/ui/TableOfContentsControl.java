/*
 * Lists the data source's page titles in a TableView, one row per page, and acts as that table's
 * delegate and data source itself. Tapping a row stores it as the page number, then sends event 2
 * through the event manager, with this control as the sender.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

/**
 * The list of the pages' titles; a choice sends event 2 (selection changed), and
 * selectedPageNumber() is the page chosen.
 */
public class TableOfContentsControl extends FrameLayout implements Control, TableView.Delegate, TableView.DataSource {

	/**
	 * Every row shares one reuse identifier, because all rows have the same layout.
	 */
	private static final String CELL = "title";

	/**
	 * Keeps the target and action entries given to addActionForControlEvents.
	 */
	private final Control.EventManager eventManager = new Control.EventManager(this);
	private final TableView tableView;
	private DocumentExtendedDataSource dataSource;
	private int selectedPageNumber;

	public TableOfContentsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		tableView = new TableView(context);
		tableView.setDelegate(this);
		addView(tableView);
	}

	public void setDataSource(DocumentExtendedDataSource dataSource) {
		this.dataSource = dataSource;
		// The table gets its data source only here, so it cannot ask for rows before page titles
		// can be read.
		tableView.setDataSource(this);
	}

	public DocumentExtendedDataSource dataSource() {
		return dataSource;
	}

	public int selectedPageNumber() {
		return selectedPageNumber;
	}

	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
		// The section is ignored, so every section gets one row per page.
		return dataSource.numberOfPages();
	}

	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
		// A reused cell already holds its title view as child 0, so only a new cell has one built
		// and added.
		ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(CELL);
		if (cell == null) {
			cell = tableView.cellWithIdentifier(CELL);
			TextView title = new TextView(getContext());
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setPadding(dp(16), 0, dp(16), 0);
			cell.addView(title, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		((TextView) cell.getChildAt(0)).setText(dataSource.titleForPageNumber(indexPath));
		return cell;
	}

	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
		// Every row is 48dp tall, converted to pixels for this screen.
		return dp(48);
	}

	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		// Every selection is accepted unchanged.
		return indexPath;
	}

	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		// The page is stored before the event is sent, so targets that call selectedPageNumber()
		// see the new page.
		selectedPageNumber = indexPath;
		sendActionsForControlEvents(2);
	}

	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
	}

	private int dp(int dp) {
		// Converts dp to pixels and truncates the result; for example, 16dp at density 1.33 gives
		// 21.28, which becomes 21.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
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
		// This control is the sender, so one-argument actions receive the table of contents
		// itself.
		eventManager.sendActionsForControlEvents(controlEvents, this);
	}
}

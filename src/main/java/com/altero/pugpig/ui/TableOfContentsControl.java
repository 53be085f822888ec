package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

public class TableOfContentsControl extends FrameLayout implements Control {

	private final Control.EventManager eventManager = new Control.EventManager(this);
	private DocumentExtendedDataSource dataSource;

	public TableOfContentsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataSource(DocumentExtendedDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DocumentExtendedDataSource dataSource() {
		return dataSource;
	}

	public int selectedPageNumber() {
		return 0;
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

package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PagedDocThumbnailControl extends FrameLayout {

	public PagedDocThumbnailControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageSeparation(float separation) {
	}

	public void setPortraitSize(Size size) {
	}

	public void setLandscapeSize(Size size) {
	}

	public void releaseMemory() {
	}
}

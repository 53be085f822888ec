package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The navigator: a strip of the page control's page snapshots, built each time it shows; a tap on
 * one shows its page.
 */
public class PagedDocThumbnailControl extends FrameLayout {

	private final HorizontalScrollView scroller;
	private final LinearLayout strip;
	private PagedDocControl pageControl;
	private float pageSeparation;
	private Size portraitSize = new Size(0, 0);
	private Size landscapeSize = new Size(0, 0);

	public PagedDocThumbnailControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new HorizontalScrollView(context);
		strip = new LinearLayout(context);
		scroller.addView(strip);
		addView(scroller);
	}

	public void setPageSeparation(float separation) {
		pageSeparation = separation;
	}

	public void setPortraitSize(Size size) {
		portraitSize = size;
	}

	public void setLandscapeSize(Size size) {
		landscapeSize = size;
	}

	/**
	 * Drops the thumbnails' bitmaps; they are read again when the navigator next shows.
	 */
	public void releaseMemory() {
		strip.removeAllViews();
	}

	void setPageControl(PagedDocControl pageControl) {
		this.pageControl = pageControl;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		reloadData();
	}

	private Size thumbnailSize() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitSize : landscapeSize;
	}

	/**
	 * Builds the strip while the navigator shows: the store's image of each page, or a plain
	 * placeholder for a page not drawn yet.
	 */
	void reloadData() {
		strip.removeAllViews();
		if (pageControl == null || getVisibility() != VISIBLE) {
			return;
		}
		Size size = thumbnailSize();
		int separation = (int)pageSeparation;
		strip.setPadding(0, 0, separation, 0);
		ImageStore imageStore = pageControl.imageStore();
		for (int i = 0; i < pageControl.numberOfPages(); i++) {
			ImageView thumbnail = new ImageView(getContext());
			Bitmap image = imageStore != null ? imageStore.imageForPageNumber(i, size) : null;
			if (image != null) {
				thumbnail.setImageBitmap(image);
			} else {
				thumbnail.setImageDrawable(new ColorDrawable(Color.LTGRAY));
			}
			final int page = i;
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pageControl.setPageNumber(page, true);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)size.width, (int)size.height);
			params.setMargins(separation, separation, 0, separation);
			strip.addView(thumbnail, params);
		}
		setCurrentPage(pageControl.pageNumber());
	}

	/**
	 * Marks the page's thumbnail and scrolls it to the middle.
	 */
	void setCurrentPage(int pageNumber) {
		for (int i = 0; i < strip.getChildCount(); i++) {
			strip.getChildAt(i).setAlpha(i == pageNumber ? 1f : 0.6f);
		}
		Size size = thumbnailSize();
		scroller.smoothScrollTo((int)(pageNumber * (size.width + pageSeparation) + (size.width - getWidth()) / 2), 0);
	}
}

package com.altero.pugpig.ui;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.BitmapUtils;

import java.net.URI;

/**
 * Shows an image of a page: opened with the page control and the image's path, which is relative
 * to the page on screen.
 */
public class ImageViewController extends ViewController {

	public ImageViewController() {
		super(0);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		PagedDocControl pageControl = (PagedDocControl) launcher.arguments()[0];
		String imagePath = (String) launcher.arguments()[1];
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		URI pageURI = URI.create(pageControl.dataSource().urlForPageNumber(pageControl.pageNumber()).toString());
		imageView.setImageBitmap(BitmapUtils.loadScaledBitmap(pageURI.resolve(imagePath).getPath(),
				new Size(Application.deviceWidth(), Application.deviceHeight())));
		view().addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}

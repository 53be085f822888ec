package com.altero.pugpig.ui;

import com.altero.pugpig.app.ViewController;

public class ImageViewController extends ViewController {

	public ImageViewController() {
		super(0);
	}
}

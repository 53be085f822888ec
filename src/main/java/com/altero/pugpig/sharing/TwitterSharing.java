package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

public class TwitterSharing extends SharingService {

	public TwitterSharing(PagedDocControl pageControl) {
		super(pageControl);
	}
}

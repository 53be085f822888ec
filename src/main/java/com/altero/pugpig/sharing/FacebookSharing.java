package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

public class FacebookSharing extends SharingService {

	public FacebookSharing(PagedDocControl pageControl) {
		super(pageControl);
	}
}

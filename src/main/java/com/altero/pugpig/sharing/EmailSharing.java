package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

public class EmailSharing extends SharingService {

	public EmailSharing(PagedDocControl pageControl) {
		super(pageControl);
	}
}

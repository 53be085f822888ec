package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

public abstract class SharingService {

	protected final PagedDocControl pageControl;

	protected SharingService(PagedDocControl pageControl) {
		this.pageControl = pageControl;
	}
}

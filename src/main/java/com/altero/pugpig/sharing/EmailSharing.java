package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * An email with the page's title as subject and its address as text.
 */
public class EmailSharing extends SharingService {

	public EmailSharing(PagedDocControl pageControl) {
		super(pageControl);
	}

	@Override
	public String name() {
		return "Email";
	}

	@Override
	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, pageTitle());
		intent.putExtra(Intent.EXTRA_TEXT, pageAddress());
		startActivity(intent);
	}
}

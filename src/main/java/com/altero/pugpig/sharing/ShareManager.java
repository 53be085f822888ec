package com.altero.pugpig.sharing;

public class ShareManager {

	public ShareManager(String title) {
	}

	public void addSharingService(SharingService service) {
	}

	public void share() {
	}
}

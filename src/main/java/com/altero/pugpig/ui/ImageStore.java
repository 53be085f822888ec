package com.altero.pugpig.ui;

public class ImageStore {

	public ImageStore(String path) {
	}

	public void releaseMemory() {
	}

	/**
	 * Drops the stored snapshots (DocumentManager.clearRenderState).
	 */
	public void removeAllImages() {
	}
}

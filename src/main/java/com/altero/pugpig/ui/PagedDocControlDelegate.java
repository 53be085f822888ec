/*
 * Hears a page's link clicks and command URLs; true from a link claims it.
 */
package com.altero.pugpig.ui;

import java.net.URL;

public interface PagedDocControlDelegate {

	boolean documentDidClickLink(PagedDocControl pageControl, URL url);

	void documentDidExecuteCommand(PagedDocControl pageControl, URL url);
}

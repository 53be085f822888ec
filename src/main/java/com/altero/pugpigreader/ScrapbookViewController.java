/*
 * Drives a screen that pages through a scrapbook and overlays three hidden panels on it: a
 * thumbnail navigator, a table of contents and a search results list. viewDidLoad builds the paged
 * control and the panels from UserDefaults settings, and openScrapbook must then be called to give
 * them a pane manager, image store and data source. The panels report back through named
 * control-event actions that call contentsSelectionChanged and searchSelectionChanged. The action
 * bar menu, captured in onCreateOptionsMenu, toggles panels, cycles font size, shares, removes
 * pages and steps through search results. Showing one panel hides the others, and the search text
 * is kept across collapse and expand of the search item.
 */
package com.altero.pugpigreader;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.ActionBarCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.Arrays;

public class ScrapbookViewController extends ActionBarCompatViewController
        implements PagedDocControlDelegate, SearchView.OnQueryTextListener,
                   SearchView.OnCloseListener, MenuItemCompat.OnActionExpandListener {

	/**
	 * Shared manager whose render state is cleared before each font size change.
	 */
	private DocumentManager documentManager;
	private PagedDocControlEx pageControl;
    private PagedDocThumbnailControl thumbnailControl;
    private TableOfContentsControl tableOfContents;
    private SearchResultsControl searchControl;

    /**
     * Null until onCreateOptionsMenu runs; updateOptionsMenu skips its work while it is null, but
     * the search callbacks and closeSearchBar use it directly, so they rely on the menu having
     * been created.
     */
    private Menu actionMenu;
    /**
     * Last typed or submitted query, put back into the SearchView each time the search item
     * expands.
     */
    String activeSearchText;
    
    public ScrapbookViewController() {
    	super(R.layout.scrapbookview);
    }
    
    @Override
	public void init() {
		super.init();
		documentManager = DocumentManager.sharedManager();
	}

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        
        UserDefaults userDefaults = new UserDefaults();
        
        // Load vertical scrolling state
        boolean verticalScrolling = userDefaults.boolForKey("verticalScrolling");
        // Load vertical paging setting
        userDefaults.boolForKey("verticalPaging");
        
        //
		//	Read font size key from defaults and deal with
		//	the webkitTextSizeAdjust / fontSize values
		//
		String fontSizeScript = userDefaults.stringForKey("fontSizeScript");
		// A missing key becomes an empty string so the equals checks below can run.
		fontSizeScript = fontSizeScript != null ? fontSizeScript.trim() : "";
		if (fontSizeScript.equals("webkitTextSizeAdjust") || fontSizeScript.equals("fontSize")) {
			// The two known style names are turned into a script template, e.g. "fontSize" gives
			// "document.body.style.fontSize = (%f*100) + '%%';", where %% survives this format
			// call. Any other non-empty value is passed through unchanged as a custom script.
			fontSizeScript = String.format("document.body.style.%s = (%%f*100) + '%%%%';", fontSizeScript);
		}
        
        pageControl = (PagedDocControlEx)findViewById(R.id.pagedDocControl);
        
        thumbnailControl = (PagedDocThumbnailControl)findViewById(R.id.thumbnailControl);
        // Stays hidden until a double tap toggles it.
        thumbnailControl.setVisibility(View.GONE);
        thumbnailControl.setPageSeparation(10f);
        Size thumbSize = computeThumbSize();
        // computeThumbSize returns width at least as large as height, so the portrait size swaps
        // the two to get a tall thumbnail.
        thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
        thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));
        
        tableOfContents = (TableOfContentsControl)findViewById(R.id.tableOfContentsControl);
        // The string names a public method on this class that the control calls when it fires
        // event 2; viewDidUnload must remove the same target, name and event to detach it.
        tableOfContents.addActionForControlEvents(this, "contentsSelectionChanged", 2);
        tableOfContents.setVisibility(View.GONE);
        
        searchControl = (SearchResultsControl)findViewById(R.id.searchControl);
        searchControl.setVisibility(View.GONE);
        searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
        
        pageControl.setDelegate(this);
        pageControl.setImageViewingEnabled(true);
        pageControl.setMonitorPageUpdates(true);
        pageControl.setScrollEnabled(verticalScrolling);
        
        // fontSizeScript cannot be null after the trim above, so only the length check matters:
        // empty leaves the control's own script in place.
        if (fontSizeScript != null && fontSizeScript.length() > 0) {
			pageControl.setFontSizeScriptString(fontSizeScript);
		}
        
        pageControl.initFontSizeFromUserDefaults();
        // The thumbnail strip acts as the page control's navigator.
        pageControl.setNavigator(thumbnailControl);
        
        // Double tap toggles the thumbnail navigator
        pageControl.addGestureListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				onDoubleClick();
				// Returning false reports the double tap as not consumed.
				return false;
			}
        });
    }
    
    @Override
    public void viewDidUnload() {
    	// Listeners and page monitoring are torn down before the views are dropped; super runs
    	// last, while subclass state is already cleared.
    	tableOfContents.removeActionForControlEvents(this, "contentsSelectionChanged", 2);
    	searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
    	
    	pageControl.setMonitorPageUpdates(false);
    	pageControl.destroy();
        pageControl = null;
        thumbnailControl = null;
        tableOfContents = null;
        searchControl = null;

        actionMenu = null;
        
    	super.viewDidUnload();
    }

    @Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Snapshotting runs only between viewDidAppear and viewWillDisappear.
		pageControl.startSnapshotting();
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		pageControl.stopSnapshotting();
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
		// Frees cached page images and thumbnails; both are views created in viewDidLoad, so this
		// assumes the view is loaded.
		pageControl.imageStore().releaseMemory();
		thumbnailControl.releaseMemory();
	}

	/**
	 * Does nothing before viewDidLoad or after viewDidUnload, since pageControl is null then.
	 */
	public void openScrapbook(Scrapbook scrapbook) {
    	if (pageControl != null) {
    		
    		// Set the pane model
    		int paneModel = new UserDefaults().integerForKey("paneModel");
    		// Stored value 1 selects variable panes, 2 vertical variable panes, and any other
    		// value a single pane.
    		switch (paneModel) {
    		case 1:
    			pageControl.setPaneManager(scrapbook.paneManagerWithClass(VariablePanePartitioning.class));
    			break;
    		case 2:
    			pageControl.setPaneManager(scrapbook.paneManagerWithClass(VerticalVariablePanePartitioning.class));
    			break;
    		default:
    			pageControl.setPaneManager(scrapbook.paneManagerWithClass(SinglePanePartitioning.class));
    			break;
    		}
    		pageControl.setImageStore(scrapbook.imageStore());    	
            
            pageControl.setDataSource(scrapbook.dataSource());
            
            // Always restarts at the first page, which removeFromScrapbook relies on after
            // deleting a page.
            pageControl.setPageNumber(0);
            boolean hideScrapbookAndEnable = (scrapbook.dataSource().numberOfPages() == 0);
            // An empty scrapbook hides the pages with INVISIBLE, keeping their layout space, and
            // shows the empty placeholder instead.
            pageControl.setVisibility(hideScrapbookAndEnable ? View.INVISIBLE : View.VISIBLE);
    		View empty = findViewById(R.id.emptyControl);
    		empty.setVisibility(hideScrapbookAndEnable ? View.VISIBLE : View.GONE);
    		
    		DocumentDataSource dataSource = scrapbook.dataSource();
    		searchControl.setDataSource(dataSource);
    			
    		// getInterfaces lists only the interfaces the concrete class itself declares, so a
    		// data source that gets DocumentExtendedDataSource from a superclass or parent
    		// interface is not given to the table of contents.
    		if (Arrays.asList(dataSource.getClass().getInterfaces()).contains(DocumentExtendedDataSource.class)) {
    			tableOfContents.setDataSource((DocumentExtendedDataSource)dataSource);
    		}
    		// Menu enablement depends on the new page count and data source.
    		updateOptionsMenu();
    	}
    }
    
    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL link)
    {
    	return false;
    }
    
    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL command)
    {
    	// The command URL's host selects the command; only onImageClick is acted on, and a null
    	// host does nothing.
    	String host = command.getHost();
    	
    	if (host != null) {
    		if (host.equals("onImageClick")) {
    			// Present the image view controller.
    			String imageID = command.getPath();
    			// For example, path "/img12" becomes "img12"; a path that is just "/" is passed on
    			// unchanged.
    			if (imageID != null && imageID.length() > 1) {
    				imageID = imageID.substring(1); // The path has a leading "/".
    			}
    			ViewLauncher launcher = ViewLauncher.launcherForClass(
    					ImageViewController.class, doc, imageID);
    			presentViewController(launcher);
    		}
    	}
    }
    
    /**
     * Works in landscape terms: the longer side is treated as width. With density 2 on a 1080x1920
     * screen the sides swap to 1920x1080, scale is min(0.333, 0.4) = 0.333, giving a 640x360
     * thumbnail; at density 1.5 the scale is 0.3, giving 576x324.
     */
    private Size computeThumbSize() {
		float d = getResources().getDisplayMetrics().density;
    	float dw = (float)getResources().getDisplayMetrics().widthPixels;
    	float dh =(float) getResources().getDisplayMetrics().heightPixels;
    	
    	if (dh > dw) {
    		// Orientation change swops the metrics
    		float temp = dh;
    		dh = dw; 
    		dw = temp;
    	}

    	float scale = Math.min(0.33333334f, d / 5f);
    	int thumbWidth = (int)(scale * dw);
    	int thumbHeight = (int)(scale * dh);
    	
		return new Size(thumbWidth, thumbHeight);
	}
    
    /**
     * The other panels are closed first, so only the navigator can end up visible.
     */
    private void toggleNavigator() {
        showTOCControl(false);
        closeSearchBar();
        showNavigatorControl(thumbnailControl.getVisibility() != View.VISIBLE);
    }
    
    /**
     * The table of contents' visibility is read before anything else changes, so a second call
     * hides it again.
     */
    private void toggleTableOfContents() {
    	showTOCControl(tableOfContents.getVisibility() != View.VISIBLE);
    	closeSearchBar();
    	showNavigatorControl(false);
    }
    
    private void showNavigatorControl(boolean show) {
    	Animation.setHidden(thumbnailControl, !show, 24, 0.5f);
    }
    
    private void showTOCControl(boolean show) {
    	Animation.setHidden(tableOfContents, !show, 1, 0.5f);
    }
    
    private void showSearchControl(boolean show) {
    	Animation.setHidden(searchControl, !show, 2, 0.5f);
    }
    
    /**
     * Runs through the search control's event action when a result is selected. currentResult is
     * null while the no-results placeholder is the only row, so nothing is highlighted then.
     */
    public void searchSelectionChanged(SearchResultsControl sender) {
    	
    	if (searchControl.currentResult() != null) {
    		searchControl.currentResult().highlightResultInDocument(pageControl);
    	}
    	
    	// Enable or disable controls based on whether there are next and previous results available
    	MenuItem searchNextItem = actionMenu.findItem(R.id.action_document_search_next);
    	searchNextItem.setEnabled(searchControl.canSelectNextResult());
    	
    	MenuItem searchPreviousItem = actionMenu.findItem(R.id.action_document_search_previous);
    	searchPreviousItem.setEnabled(searchControl.canSelectPreviousResult());
    }

	public void contentsSelectionChanged() {
		int page = tableOfContents.selectedPageNumber();
		// The second argument asks for a transition to the chosen page.
		pageControl.setPageNumber(page, true);
		
		// A pick in the contents list also closes it.
		if (tableOfContents.getVisibility() == View.VISIBLE) {
			showTOCControl(false);
		}
	}
	
    /**
     * Deletes the page being viewed from the app-wide scrapbook, then reopens it, which returns to
     * page 0, switches to the empty placeholder if no pages remain and refreshes the menu. With no
     * pages nothing happens.
     */
    protected void removeFromScrapbook() {
        if (pageControl.numberOfPages() > 0) {
            AppDelegate delegate = (AppDelegate)Application.delegate();
            delegate.scrapbook.removePageAtIndex(pageControl.pageNumber());
            openScrapbook(delegate.scrapbook);
        }
    }

	public void onDoubleClick() {
		toggleNavigator();
	}

	/**
	 * Called from both openScrapbook and onCreateOptionsMenu, so whichever of the two runs last
	 * applies the final state; it needs both the menu and the views.
	 */
	void updateOptionsMenu() {
		if (actionMenu != null) {
			boolean isEmpty = (pageControl.dataSource().numberOfPages() == 0);
			
			boolean allowToc = false;
			if (tableOfContents != null) {
				// Same direct-interface test as in openScrapbook, applied to the data source the
				// table of contents holds.
				allowToc = Arrays.asList(tableOfContents.dataSource().getClass().getInterfaces()).contains(DocumentExtendedDataSource.class);
			}
			
			MenuItem tocitem = actionMenu.findItem(R.id.action_document_toc);
			if (tocitem != null) {
				tocitem.setEnabled(allowToc && !isEmpty);
			}
			
			MenuItem searchItem = actionMenu.findItem(R.id.action_document_search);
			searchItem.setEnabled(!isEmpty);
			// Listeners are set on every call because the menu may have been inflated again since
			// the last one.
			MenuItemCompat.setOnActionExpandListener(searchItem, this);
			
			SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
			if (searchView != null) {
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);
				// With iconified-by-default off, expanding the item shows the text field at once
				// instead of a search icon.
				searchView.setIconifiedByDefault(false);
			}
			
	        // On the smallest devices the next and previous buttons are never shown in the action bar
	        //
	        if (AppDelegate.isTinyDevice()) {
	        	MenuItemCompat.setShowAsAction(actionMenu.findItem(R.id.action_document_search_next),
	        			MenuItem.SHOW_AS_ACTION_NEVER);
	        	MenuItemCompat.setShowAsAction(actionMenu.findItem(R.id.action_document_search_previous),
	        			MenuItem.SHOW_AS_ACTION_NEVER);
	        }
	        
			
			MenuItem fontItem = actionMenu.findItem(R.id.action_document_fontsize);
			fontItem.setEnabled(!isEmpty);
			
			MenuItem shareItem = actionMenu.findItem(R.id.action_document_share);
			shareItem.setEnabled(!isEmpty);
			
			MenuItem scrapbookItem = actionMenu.findItem(R.id.action_document_scrapbook);
			scrapbookItem.setEnabled(!isEmpty);
			// The icon is set unconditionally, since on this screen the scrapbook item removes the
			// current page rather than adding one.
			scrapbookItem.setIcon(R.drawable.ic_action_scrapbooked);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.documentmenu, menu);

	    actionMenu = menu;
	    if (actionMenu != null) {
		    updateOptionsMenu();
	    }
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not listed here.
		switch (item.getItemId()) {
			case android.R.id.home:
				dismissViewController();
				break;
			case R.id.action_document_toc:
				// Raised above its sibling views before being toggled so it draws on top.
				tableOfContents.bringToFront();
				toggleTableOfContents();
				break;
			case R.id.action_document_fontsize:
				// Render state is cleared before the size changes, and the new size is saved
				// afterwards so later screens start with it.
				documentManager.clearRenderState();
		        pageControl.cycleFontSizeFrom(1f, 3f, 1f, false); // FontMin, FontMax, FontIncrement, isAbsolute
		        pageControl.saveFontSizeToUserDefaults();
				break;
            case R.id.action_document_scrapbook:
                removeFromScrapbook();
                break;
			case R.id.action_document_share:
                EmailSharing email = new EmailSharing(pageControl);
                FacebookSharing facebook = new FacebookSharing(pageControl);
                TwitterSharing twitter = new TwitterSharing(pageControl);
                
                // Builds a fresh chooser for each tap, listing email, Facebook and Twitter in that
                // order.
                ShareManager sharing = new ShareManager("Share via");
                sharing.addSharingService(email);
                sharing.addSharingService(facebook);
                sharing.addSharingService(twitter);
                
                sharing.share();
                break;
			case R.id.action_document_search_previous:
				searchControl.selectPreviousResult();
				break;
			case R.id.action_document_search_next:
				searchControl.selectNextResult();
				break;
			case R.id.action_document_search_close:
				closeSearchBar();
				break;
		}
		return true;
	}

	/**
	 * Next and previous are enabled from the old results, before setSearch runs. setSearch then
	 * selects the first hit, which fires event 2 and makes searchSelectionChanged set both items
	 * again; when nothing is found no event fires and the states set here stay.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		activeSearchText = query;
		
    	MenuItem searchNextItem = actionMenu.findItem(R.id.action_document_search_next);
    	searchNextItem.setEnabled(searchControl.canSelectNextResult());
    	
    	MenuItem searchPreviousItem = actionMenu.findItem(R.id.action_document_search_previous);
    	searchPreviousItem.setEnabled(searchControl.canSelectPreviousResult());
		
		searchControl.setSearch(activeSearchText);

		InputMethodManager imm =(InputMethodManager)Application.context().getSystemService(
                Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard once the search has run.
		imm.hideSoftInputFromWindow(this.view().getWindowToken(), 0);
		
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Clearing the field while the search view is open also clears the results; non-empty text
		// is only recorded, and searching waits for submit.
		if (query.length() == 0) {
			MenuItem searchItem = actionMenu.findItem(R.id.action_document_search);
			SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
			if (!searchView.isIconified()) {
				// Clear the search when the user clears their input while the search view is open
				searchControl.clearSearch();
				activeSearchText = query;
			}
		} else {
			activeSearchText = query;
		}
		// Returning false lets the SearchView keep its default handling of text changes.
		return false;
	}

	@Override
	public boolean onClose() {
		// Returning true overrides the SearchView's default close handling, so closing happens
		// only by collapsing the menu item.
		return true;
	}

	private void closeSearchBar() {
		// Collapsing the item calls onMenuItemActionCollapse, which hides the results list.
		MenuItemCompat.collapseActionView(actionMenu.findItem(R.id.action_document_search));
		
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem menuItem) {
		// Show the navigation buttons and close button and the search results view
		for (int i = 0; i < actionMenu.size(); i++) {
			MenuItem item = actionMenu.getItem(i);
			item.setVisible((item.getItemId() == R.id.action_document_search_next) ||
							(item.getItemId() == R.id.action_document_search_previous) ||
							(item.getItemId() == R.id.action_document_search_close));
		}
		
		// Pre-populate the search view with the previous search text
		if (activeSearchText != null) {

			MenuItem searchItem = actionMenu.findItem(R.id.action_document_search);
			final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
			if (searchView != null) {
			    // Posting runs setQuery after this callback returns, once the item has expanded.
			    view().post(new Runnable() {
			        @Override
			        public void run() {
			        	searchView.setQuery(activeSearchText, false);
			        }
			    });
				
			}
		}
		
		// The results list replaces the navigator and the table of contents.
		showSearchControl(true);
		showNavigatorControl(false);
		showTOCControl(false);
		return true;
	}

	/**
	 * activeSearchText is left as it is, so the next expand restores it.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem menuItem) {
    	// Hide the navigation buttons and the search results view
		for (int i = 0; i < actionMenu.size(); i++) {
			MenuItem item = actionMenu.getItem(i);
			boolean isSearchItem = 	(item.getItemId() == R.id.action_document_search_next) ||
							        (item.getItemId() == R.id.action_document_search_previous) ||
							        (item.getItemId() == R.id.action_document_search_close);
			item.setVisible(!isSearchItem);
		}
    			
		showSearchControl(false);
		return true;
	}

}

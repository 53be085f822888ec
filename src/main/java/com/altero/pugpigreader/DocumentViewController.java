/*
 * Runs a paged document reader screen. It links the page control to a thumbnail navigator, a table
 * of contents and a search results panel, and drives them from action bar items. viewDidLoad looks
 * up the child views and registers this controller as delegate, observer and event target, so it
 * must run before the other methods. viewDidUnload removes those registrations and clears the
 * fields. openDocument gives the page control and search panel the document's pane manager, image
 * store and data source. Page number changes come back through observeValueForKeyPath to refresh
 * the scrapbook item, and activeSearchText keeps the query so a reopened search view can show it
 * again.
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
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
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
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.Arrays;

public class DocumentViewController extends ActionBarCompatViewController implements
        PagedDocControlDelegate, SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        MenuItemCompat.OnActionExpandListener {

    /**
     * The four views are looked up in viewDidLoad and set to null in viewDidUnload, so they are
     * only usable between those two calls.
     */
    private PagedDocControlEx pageControl;
    private PagedDocThumbnailControl thumbnailControl;
    private TableOfContentsControl tableOfContents;
    private SearchResultsControl searchControl;

    private DocumentManager documentManager;

    /**
     * Set by onCreateOptionsMenu and cleared in viewDidUnload.
     */
    private Menu actionMenu;
    /**
     * The last query that was typed or submitted. It outlives a collapse of the search view so
     * that onMenuItemActionExpand can put it back.
     */
    String activeSearchText;

    public DocumentViewController() {
        // The layout must contain the four views that viewDidLoad looks up by id and casts.
        super(R.layout.documentview);
    }

    @Override
    public void init() {
        super.init();
        // openDocument records the open document on this manager, and the scrapbook methods read
        // it back from there.
        documentManager = DocumentManager.sharedManager();
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        UserDefaults userDefaults = new UserDefaults();

        boolean verticalScrollingEnabled = userDefaults.boolForKey("verticalScrolling");
        userDefaults.boolForKey("verticalPaging");
        String fontSizeString = userDefaults.stringForKey("fontSizeScript");
        // A missing setting becomes the empty string, which skips setFontSizeScriptString below.
        fontSizeString = fontSizeString != null ? fontSizeString.trim() : "";
        // Only these two bare names are turned into a script; any other non-empty value is passed
        // to the page control as it is. The page control fills the script's %f with the size.
        if (fontSizeString.equals("webkitTextSizeAdjust") ||
                fontSizeString.equals("fontSize")) {
            // For "fontSize" the result is document.body.style.fontSize = (%f*100) + '%%'; because
            // each doubled percent sign in the format collapses to one.
            fontSizeString = String.format("document.body.style.%s = (%%f*100) + '%%%%';", fontSizeString );
        }

        pageControl = (PagedDocControlEx) findViewById(R.id.pagedDocControl);

        thumbnailControl = (PagedDocThumbnailControl) findViewById(R.id.thumbnailControl);
        thumbnailControl.setVisibility(View.GONE);
        thumbnailControl.setPageSeparation(10);
        // The width comes from the longer screen side, so the width is never smaller than the
        // height.
        Size thumbSize = computeThumbSize();
        // The portrait size swaps the two sides, making portrait thumbnails taller than they are
        // wide and landscape ones wider than they are tall.
        thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
        thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

        tableOfContents = (TableOfContentsControl) findViewById(R.id.tableOfContentsControl);
        // The handler is registered by method name with event code 2. viewDidUnload removes it
        // with the same name and code, so the two calls must stay in step.
        tableOfContents.addActionForControlEvents(this, "contentsSelectionChanged", 2);
        tableOfContents.setVisibility(View.GONE);

        searchControl = (SearchResultsControl) findViewById(R.id.searchControl);
        searchControl.setVisibility(View.GONE);
        searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);

        // The delegate receives the link and command callbacks below, including image taps.
        pageControl.setDelegate(this);
        pageControl.setImageViewingEnabled(true);
        pageControl.setMonitorPageUpdates(true);
        pageControl.setScrollEnabled(verticalScrollingEnabled);
        if (fontSizeString != null && fontSizeString.length() > 0)
            pageControl.setFontSizeScriptString(fontSizeString);
        pageControl.initFontSizeFromUserDefaults();
        pageControl.setNavigator(thumbnailControl);
        // A double tap toggles the thumbnail navigator. Returning false means the tap is not
        // reported as consumed.
        pageControl.addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleClick();
                return false;
            }
        });
        // Every pageNumber change reaches observeValueForKeyPath, which refreshes the scrapbook
        // item for the new page.
        pageControl.addObserver(this, "pageNumber", 1, null);
    }

    @Override
    public void viewDidUnload() {
        // Registrations are undone before destroy is called, while the controls still exist; the
        // fields are nulled afterwards and super runs last.
        pageControl.removeObserver(this, "pageNumber");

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
        // Snapshotting runs only while the view is on screen: it starts here and viewWillDisappear
        // stops it.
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
        // Frees cached images held by the page control's store and by the thumbnail strip.
        pageControl.imageStore().releaseMemory();
        thumbnailControl.releaseMemory();
    }

    public void openDocument(Document doc) {
        openDocument(doc, null);
    }

    public void openDocument(Document doc, Object position) {
        // The current document is cleared first and then set, so the manager passes through null
        // even when the same document is opened again.
        documentManager.setCurrentlyReadingDocument(null);
        documentManager.setCurrentlyReadingDocument(doc);

        UserDefaults standardUserDefaults = new UserDefaults();
        int paneModel = standardUserDefaults.integerForKey("paneModel");
        // 1 selects variable panes, 2 selects vertical variable panes, and any other stored value
        // falls back to a single pane.
        switch (paneModel) {
            case 1:
                pageControl.setPaneManager( doc.paneManagerWithClass(VariablePanePartitioning.class) );
                break;
            case 2:
                pageControl.setPaneManager( doc.paneManagerWithClass(VerticalVariablePanePartitioning.class) );
                break;
            default:
                pageControl.setPaneManager( doc.paneManagerWithClass(SinglePanePartitioning.class) );
                break;
        }
        pageControl.setImageStore(doc.imageStore());

        pageControl.setDataSource(doc.dataSource());

        // A saved position is restored if one is given; without one, reading starts at page 0.
        if (position != null) {
            pageControl.restorePosition(position);
        } else {
            pageControl.setPageNumber(0);
        }

        DocumentDataSource dataSource = doc.dataSource();
        searchControl.setDataSource(dataSource);
        // getInterfaces lists only the interfaces the runtime class declares itself. The table of
        // contents is fed only when that class names DocumentExtendedDataSource directly;
        // otherwise it keeps its earlier data source.
        if (Arrays.asList(dataSource.getClass().getInterfaces()).contains(DocumentExtendedDataSource.class)) {
            tableOfContents.setDataSource( (DocumentExtendedDataSource) dataSource );
        }
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        // Link clicks are not handled here; false is returned for every link.
        return false;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL url) {
        // Only commands whose host is onImageClick are acted on, and all others are ignored.
        String host = url.getHost();
        if (host != null && host.equals("onImageClick")) {
            String path = url.getPath();
            // The leading slash is removed, so a path of /img/a.jpg becomes img/a.jpg. A path of
            // "/" or "" is passed on unchanged.
            if (path != null && path.length() > 1) {
                path = path.substring(1);
            }
            ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, doc, path);
            presentViewController(launcher);
        }
    }

    /**
     * The screen size is read in pixels, and factor is density / 5 capped at one third. At density
     * 2 on a 1080x1920 screen the factor is 0.3333, giving a 640x360 thumbnail; at density 1 on
     * 800x1280 the factor is 0.2, giving 256x160.
     */
    private Size computeThumbSize() {
        float textScale = getResources().getDisplayMetrics().density;
        float pointWidth = (float)getResources().getDisplayMetrics().widthPixels;
        float pointHeight = (float)getResources().getDisplayMetrics().heightPixels;
        // The sides are swapped so that pointWidth always holds the longer side, whatever the
        // current orientation.
        if (pointHeight > pointWidth) {
            float temp = pointHeight;
            pointHeight = pointWidth;
            pointWidth = temp;
        }
        float factor = Math.min(0.33333334f, textScale / 5);
        int thumbWidth = (int) (factor * pointWidth);
        int thumbHeight = (int) (factor * pointHeight);
        return new Size(thumbWidth, thumbHeight);
    }

    private void toggleNavigator()
    {
        showTOCControl(false);
        closeSearchBar();
        // Visibility is read after the other panels are told to hide, so this call flips the
        // navigator between shown and hidden.
        showNavigatorControl(thumbnailControl.getVisibility() != View.VISIBLE);
    }

    private void toggleTableOfContents()
    {
        showTOCControl(tableOfContents.getVisibility() != View.VISIBLE);
        closeSearchBar();
        showNavigatorControl(false);
    }

    private void showNavigatorControl(boolean show)
    {
        Animation.setHidden(thumbnailControl, !show, 24, 0.5f);
    }

    private void showTOCControl(boolean show)
    {
        Animation.setHidden(tableOfContents, !show, 1, 0.5f);
    }

    private void showSearchControl(boolean show)
    {
        Animation.setHidden(searchControl, !show, 2, 0.5f);
    }

    /**
     * Called for event 2 from the search panel. It highlights the selected result in the page and
     * sets the next and previous arrows from the panel's position.
     */
    public void searchSelectionChanged(SearchResultsControl sender) {
        if (searchControl.currentResult() != null)
        {
            searchControl.currentResult().highlightResultInDocument(pageControl);
        }

        MenuItem searchNextItem = actionMenu.findItem(R.id.action_document_search_next);
        searchNextItem.setEnabled(searchControl.canSelectNextResult());

        MenuItem searchPreviousItem = actionMenu.findItem(R.id.action_document_search_previous);
        searchPreviousItem.setEnabled(searchControl.canSelectPreviousResult());
    }

    public void contentsSelectionChanged() {
        // Jumps to the chosen entry's page and closes the contents panel if it is open.
        int page = tableOfContents.selectedPageNumber();
        pageControl.setPageNumber(page, true);

        if (tableOfContents.getVisibility() == View.VISIBLE ) {
            showTOCControl(false);
        }
    }

    protected void addToScrapbook() {
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        // An index of -1 means the page is not yet saved. A page is added only once, after which
        // the item is disabled and shows the saved icon.
        if (appDelegate.scrapbook.indexForPageNumber(pageControl.pageNumber(), documentManager.currentlyReadingDocument()) == -1) {
            appDelegate.scrapbook.addPageNumber(pageControl.pageNumber(), documentManager.currentlyReadingDocument());
            MenuItem scrapbookItem = actionMenu.findItem(R.id.action_document_scrapbook);
            scrapbookItem.setEnabled(false);
            scrapbookItem.setIcon(R.drawable.ic_action_scrapbooked);
        }
    }

    /**
     * The null check covers page changes that arrive before onCreateOptionsMenu has stored the
     * menu.
     */
    protected void updateScrapbookIcon() {
        if (actionMenu != null) {
            AppDelegate appDelegate = (AppDelegate) Application.delegate();
            boolean scrapbooked = appDelegate.scrapbook.indexForPageNumber(pageControl.pageNumber(), documentManager.currentlyReadingDocument()) != -1;
            MenuItem scrapbookItem = actionMenu.findItem(R.id.action_document_scrapbook);
            scrapbookItem.setEnabled(!scrapbooked);
            scrapbookItem.setIcon(scrapbooked ? R.drawable.ic_action_scrapbooked : R.drawable.ic_action_scrapbook);
        }
    }

    public void onDoubleClick()  {
        toggleNavigator();
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (keyPath.equals("pageNumber")) {
            updateScrapbookIcon();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.documentmenu, menu);
        actionMenu = menu;

        if (actionMenu != null) {
            // The contents item uses the same direct-interface test as openDocument.
            boolean extendedSource =
                    tableOfContents != null &&
                    Arrays.asList(tableOfContents.dataSource().getClass().getInterfaces()).contains(DocumentExtendedDataSource.class) ;

            MenuItem tocitem = actionMenu.findItem(R.id.action_document_toc);
            if (tocitem != null) tocitem.setEnabled(extendedSource);

            MenuItem searchItem = actionMenu.findItem(R.id.action_document_search);
            MenuItemCompat.setOnActionExpandListener(searchItem, this);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setIconifiedByDefault(false); // expand search view on actionbar
            }

            // Show next and previous arrows as actions on larger devices only
            // They will be shown as menu items on smaller ones.
            if (AppDelegate.isTinyDevice()) {
                MenuItemCompat.setShowAsAction(actionMenu.findItem(R.id.action_document_search_next), MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(actionMenu.findItem(R.id.action_document_search_previous), MenuItem.SHOW_AS_ACTION_NEVER);
            }

            // Sets the scrapbook item to match the page already showing when the menu is built.
            updateScrapbookIcon();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                dismissViewController();
                break;
            case R.id.action_document_toc:
                // Raised above its siblings before the toggle so the panel draws over the pages.
                tableOfContents.bringToFront();
                toggleTableOfContents();
                break;
            case R.id.action_document_fontsize:
                // The new size is saved right after it changes.
                documentManager.clearRenderState();
                pageControl.cycleFontSizeFrom(1.0f, 3.0f, 1.0f, false);
                pageControl.saveFontSizeToUserDefaults();
                break;
            case R.id.action_document_scrapbook:
                addToScrapbook();
                break;
            case R.id.action_document_share:
            {
                EmailSharing email = new EmailSharing(pageControl);
                FacebookSharing facebook = new FacebookSharing(pageControl);
                TwitterSharing twitter = new TwitterSharing(pageControl);
                // The chooser lists email, Facebook and Twitter, in the order they are added.
                ShareManager sharing = new ShareManager("Share via");
                sharing.addSharingService(email);
                sharing.addSharingService(facebook);
                sharing.addSharingService(twitter);
                sharing.share();
            }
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
        // True is returned for every item, including ids not listed here.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activeSearchText = query;
        // searchSelectionChanged sets these arrows again each time the selected result changes.
        MenuItem searchNextItem = actionMenu.findItem(R.id.action_document_search_next);
        searchNextItem.setEnabled(searchControl.canSelectNextResult());
        MenuItem searchPreviousItem = actionMenu.findItem(R.id.action_document_search_previous);
        searchPreviousItem.setEnabled(searchControl.canSelectPreviousResult());

        searchControl.setSearch(activeSearchText);

        // Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden using this view's window token once a query is submitted.
        imm.hideSoftInputFromWindow(view().getWindowToken(), 0);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Emptied text clears the results only while the search view is expanded. Returning false
        // leaves the search view's default handling in place.
        if (newText.length() == 0) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(actionMenu.findItem(R.id.action_document_search));
            if (!searchView.isIconified()) {
                searchControl.clearSearch();
                activeSearchText = newText;
            }
        } else {
            activeSearchText = newText;
        }
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning true stops the search view from running its own close handling.
        return true;
    }

    private void closeSearchBar()
    {
        // Collapsing the item triggers onMenuItemActionCollapse, which hides the results panel and
        // restores the menu.
        MenuItemCompat.collapseActionView(actionMenu.findItem(R.id.action_document_search));
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Hide other items when search enabled
        for (int i=0; i<actionMenu.size(); i++) {
            MenuItem m = actionMenu.getItem(i);
            m.setVisible(
                    m.getItemId() == R.id.action_document_search_next ||
                    m.getItemId() == R.id.action_document_search_previous ||
                    m.getItemId() == R.id.action_document_search_close
            );
        }

        // Restore any search query
        if (activeSearchText != null) {
            MenuItem searchItem = actionMenu.findItem(R.id.action_document_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                // The query is set in a posted task, after this expand callback has returned.
                view().post(new Runnable() {
                    @Override
                    public void run() {
                        // The second argument false fills in the text without submitting it, so no
                        // new search runs.
                        searchView.setQuery(activeSearchText, false);
                    }
                });
            }
        }

        // While search is open the results panel is the only one shown.
        showSearchControl(true);
        showNavigatorControl(false);
        showTOCControl(false);

        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Re-show hidden items when search complete
        for (int i=0; i<actionMenu.size(); i++) {
            MenuItem m = actionMenu.getItem(i);
            boolean isSearchItem =
                    m.getItemId() == R.id.action_document_search_next ||
                    m.getItemId() == R.id.action_document_search_previous ||
                    m.getItemId() == R.id.action_document_search_close;
            // The exact inverse of the expand handler: the three search items are hidden and all
            // others are shown.
            m.setVisible(!isSearchItem);
        }

        showSearchControl(false);

        return true;
    }
}

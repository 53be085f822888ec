/*
 * Shows the stored documents in either a linear picker or a grid picker, chosen by the integer
 * saved under "pickerMode" (0 linear, 1 grid) and switchable from the action menu. initPicker
 * tears down the current picker and builds the requested one. After it runs for mode 0 or 1,
 * exactly one of documentLinearPicker and documentGridPicker is non-null, which pickDocument and
 * the alpha callbacks rely on. Document lists come from the shared DocumentManager but are
 * withheld while AppDelegate reports loading. Picks, full refreshes and the scrapbook are handed
 * to the AppDelegate.
 */
package com.altero.pugpigreader;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.altero.pugpig.app.ActionBarCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentGridPicker;
import com.altero.pugpig.ui.DocumentLinearPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.ViewUtils;
import com.altero.pugpig.util.UserDefaults;

public class DocumentPickerViewController extends ActionBarCompatViewController implements DocumentPickerDelegate {


    /**
     * Set in init and read by refreshDocumentPicker.
     */
    private DocumentManager documentManager;

    /**
     * Null until onCreateOptionsMenu runs; refreshPickerStyleButtons does nothing while it is
     * null.
     */
    private Menu actionMenu;

    /**
     * The picker attached to the view, the same object as whichever of the two fields below is
     * non-null.
     */
    private AbstractDocumentPicker activePicker;

    private DocumentLinearPicker documentLinearPicker;
    private DocumentGridPicker documentGridPicker;

    public DocumentPickerViewController() {

        super(R.layout.documentpickerview);
    }

    public void init() {

        super.init();

        documentManager = DocumentManager.sharedManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Builds whichever picker was last chosen from the menu, as stored under pickerMode.
     */
    public void viewDidLoad() {

        super.viewDidLoad();

        UserDefaults d = new UserDefaults();
        int pickerMode = d.integerForKey("pickerMode");

        initPicker(pickerMode);

    }

    /**
     * The tap action is detached before the references are dropped, so the old picker no longer
     * calls pickDocument.
     */
    public void viewDidUnload() {

        if (activePicker != null)
            activePicker.removeActionForControlEvents(this, "pickDocument", 2);

        activePicker = null;

        documentLinearPicker = null;
        documentGridPicker = null;

        actionMenu = null;

        super.viewDidUnload();
    }

    public void viewWillAppear() {

        super.viewWillAppear();

        // Refills the picker each time it comes back on screen, undoing viewDidDisappear, which
        // empties it.
        refreshDocumentPicker();
    }

    public void viewDidAppear() {

        super.viewDidAppear();
    }

    public void viewWillDisappear() {

        super.viewWillDisappear();
    }

    public void viewDidDisappear() {

        super.viewDidDisappear();

        // Clearing the list while hidden means documents are reloaded from the manager in
        // viewWillAppear.
        activePicker.setDocuments(null);
    }

    public void didReceiveMemoryWarning() {

        super.didReceiveMemoryWarning();
    }

    /**
     * Registered for control event 2 by initPicker; reads the selection from whichever picker
     * exists and opens it through the AppDelegate.
     */
    public void pickDocument() {

        Document theDocument;

        if (documentLinearPicker != null)
            theDocument = documentLinearPicker.selectedDocument();
        else
            theDocument = documentGridPicker.selectedDocument();

        AppDelegate d = (AppDelegate) Application.delegate();
        d.openDocument(theDocument);
    }

    /**
     * Tags 1, 3, 4 and 5 mark a cell's thumbnail, label, button and one more view; any tag not
     * found is skipped.
     */
    private void setAlpha(float alpha, View v) {

        View thumbnail = v.findViewWithTag(1);
        if (thumbnail != null) {
            ViewUtils.setAlpha(thumbnail, alpha);
        }

        View label = v.findViewWithTag(3);
        if (label != null) {
            ViewUtils.setAlpha(label, alpha);
        }

        View button = v.findViewWithTag(4);
        if (button != null) {
            ViewUtils.setAlpha(button, alpha);
        }

        View pv = v.findViewWithTag(5);
        if (pv != null) {
            ViewUtils.setAlpha(pv, alpha);
        }
    }

    /**
     * In linear mode every new cell starts at 0.25 alpha, the faintest value
     * documentPickerWillRenderDocument produces, until rendering brightens it. The tag 4 and tag 3
     * views are assumed present and are cast to Button and Label for styling.
     */
    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker documentPicker, Document theDocument, View v) {

        if (documentLinearPicker != null) {
            setAlpha(0.25f, v);
        }

        Button button = (Button) v.findViewWithTag(4);
        button.setBackgroundResource(R.drawable.btn_default);
        button.setTextColor(Color.WHITE);

        Label l = (Label) v.findViewWithTag(3);

        l.setTextColor(Color.BLACK);
        l.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
    }

    public void documentPickerDidRefreshDocument(AbstractDocumentPicker documentPicker, Document theDocument, View v) {

    }

    /**
     * Only the linear picker fades cells. The passed alpha is taken as a distance, capped at 1 and
     * mapped to 1 - 0.75 * |alpha|: 0 gives full opacity, -0.5 gives 0.625, and 1 or more gives
     * 0.25.
     */
    public void documentPickerWillRenderDocument(AbstractDocumentPicker documentPicker, Document theDocument, View v, float alpha) {

        if (documentLinearPicker != null) {

            alpha = Math.abs(alpha);
            if (alpha > 1.0)
                alpha = 1.0f;

            float newAlpha = 1.0f - 0.75f * alpha;

            setAlpha(newAlpha, v);
        }
    }

    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker documentPicker, Document theDocument, View v) {

        return true;
    }

    /**
     * Also called by AppDelegate when a feed finishes loading. While loading, the picker gets null
     * so no stale list shows; the layout and redraw requests make it show whatever list it now
     * holds.
     */
    public void refreshDocumentPicker() {

        if (activePicker != null) {

            AppDelegate d = (AppDelegate) Application.delegate();
            if (d.isLoading()) {
                activePicker.setDocuments(null);
            } else {
                activePicker.setDocuments(documentManager.documents());
            }

            activePicker.requestLayout();
            activePicker.invalidate();
        }
    }

    private void initPicker(int pickerMode)
    {
        // Choosing the mode already on screen does nothing, so the menu items never rebuild the
        // same picker.
        if ((pickerMode == 0 && documentLinearPicker != null) ||
            (pickerMode == 1 && documentGridPicker != null)) {
            return;
        }

        // The old picker is detached fully: its action is removed, its list cleared, and it is
        // taken out of its parent before the reference is dropped.
        if (activePicker != null) {

            activePicker.removeActionForControlEvents(this, "pickDocument", 2);

            if (documentLinearPicker != null) {
                documentLinearPicker.setDocuments(null);

            }

            if (documentGridPicker != null) {
                documentGridPicker.setDocuments(null);
            }

            ((ViewGroup)activePicker.getParent()).removeView(activePicker);

            activePicker = null;
        }


        // Both fields are reset so that, after the branch below, only the chosen picker is
        // non-null.
        documentLinearPicker = null;
        documentGridPicker = null;


        if (pickerMode == 0) {


            documentLinearPicker = new DocumentLinearPicker(getContext());

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            // 16 dp gaps above and below, converted to pixels for the layout params.
            lp.setMargins(0, AppDelegate.dpToPixel(16), 0, AppDelegate.dpToPixel(16));

            documentLinearPicker.setLayoutParams(lp);


            documentLinearPicker.setDelegate(this);

            documentLinearPicker.setMostRecentDocumentFirst(false);

            documentLinearPicker.setShouldShowDocumentName(true);
            documentLinearPicker.setShouldShowDownloadButton(true);

            documentLinearPicker.setShouldSnap(true);

            documentLinearPicker.setBlankErrorMessage("The OPDS feed could not be retrieved, or there were no documents in the feed.");

            activePicker = documentLinearPicker;

        } else if (pickerMode == 1) {

            boolean isSmallDevice = AppDelegate.isSmallDevice();

            documentGridPicker = new DocumentGridPicker(getContext());
            documentGridPicker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            documentGridPicker.setDelegate(this);

            // Screens under 600 dp smallest width get one row fewer: 3 in landscape and 2 in
            // portrait instead of 4 and 3.
            documentGridPicker.setNumberOfRowsInLandscape(isSmallDevice ? 3 : 4);
            documentGridPicker.setNumberOfRowsInPortrait(isSmallDevice ? 2 : 3);
            documentGridPicker.setShouldShowLatestAsHero(false);


            documentGridPicker.setBlankErrorMessage("The OPDS feed could not be retrieved, or there were no documents in the feed.");

            documentGridPicker.setShouldShowDownloadButton(true);
            documentGridPicker.setShouldShowDocumentName(true);

            activePicker = documentGridPicker;

        }

        // Added first, then wired to pickDocument for control event 2, then filled, and the menu
        // items are updated for the new mode.
        view().addView(activePicker);

        activePicker.requestLayout();

        activePicker.addActionForControlEvents(this, "pickDocument", 2);

        refreshDocumentPicker();
        refreshPickerStyleButtons();
    }

    /**
     * The item for the mode on screen is disabled and the other enabled; items not found in the
     * menu are ignored.
     */
    private void refreshPickerStyleButtons() {

        if (actionMenu != null) {

            MenuItem item = actionMenu.findItem(R.id.action_documentpicker_linear);

            if (item != null) {
                item.setEnabled(documentLinearPicker == null);
            }

            item = actionMenu.findItem(R.id.action_documentpicker_grid);

            if (item != null) {
                item.setEnabled(documentGridPicker == null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.documentpickermenu, menu);

        // Kept so later mode switches can update the items; refreshing now covers a picker built
        // before the menu existed.
        actionMenu = menu;

        refreshPickerStyleButtons();

        return true;
    }



    /**
     * Mode changes are saved to pickerMode after the picker is rebuilt, so viewDidLoad restores
     * them next time. Every case, handled or not, still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AppDelegate d = (AppDelegate) Application.delegate();

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                dismissViewController();
                break;
            case R.id.action_documentpicker_linear:
                initPicker(0);
                UserDefaults defaults = new UserDefaults();
                defaults.setInteger(0, "pickerMode");
                defaults.synchronize();
                break;
            case R.id.action_documentpicker_grid:
                initPicker(1);
                defaults = new UserDefaults();
                defaults.setInteger(1, "pickerMode");
                defaults.synchronize();
                break;
            case R.id.action_documentpicker_refresh:
                // Empties every stored document and reloads the feed; the picker stays blank until
                // the load ends.
                d.removeAllDocumentsAndRefresh();
                break;
            case R.id.action_documentpicker_scrapbook:

                d.openScrapbook();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

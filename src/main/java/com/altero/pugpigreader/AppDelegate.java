package com.altero.pugpigreader;

import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

public class AppDelegate implements ApplicationDelegate {

    /**
     * Created and opened in didFinishLaunching; openScrapbook hands this same instance to every
     * ScrapbookViewController it presents.
     */
    Scrapbook scrapbook;

    /**
     * True while the picker should show no documents: set at launch when none are stored yet and
     * by removeAllDocumentsAndRefresh, and cleared only in the feed callback of
     * refreshDocumentsAndDownload.
     */
    private boolean loading;

    @Override
    public void didFinishLaunching() {

        FlurryAgent.init(Application.context(), "YOUR_FLURRY_API_KEY");


        DocumentManager dm = DocumentManager.sharedManager();

        // Read before any feed is requested, so with an empty store the picker keeps its list
        // empty until the first feed callback arrives.
        loading = dm.documents().size() == 0;

        // The authorisation is registered before downloads resume and before the feed is fetched
        // below.
        DummyAuth auth = new DummyAuth();
        dm.addAuthorisation(auth);

        scrapbook = new Scrapbook();
        scrapbook.initWithPath("scrapbook");

        dm.resumeDownloads();

        refreshDocuments();
    }


    @Override
    public void didBecomeActive() {

        FlurryAgent.onStartSession(Application.context());
    }

    @Override
    public void willResignActive(){

        FlurryAgent.onEndSession(Application.context());
    }

    @Override
    public void didEnterBackground(){

    }

    @Override
    public void willEnterForeground(){

        refreshDocuments();
    }

    public void refreshDocuments() {

        refreshDocumentsAndDownload(false);
    }

    /**
     * Does nothing unless "endpointURL" holds a non-empty string that URLUtils can parse.
     * Otherwise it resumes downloads, asks for the feed and reschedules itself. The download flag
     * is captured for the callback; refreshDocuments always passes false, so only a caller passing
     * true fetches the most recent document after the feed loads.
     */
    public void refreshDocumentsAndDownload(final boolean download) {
        UserDefaults d = new UserDefaults();

        String opdsurl = d.stringForKey("endpointURL");

        if (opdsurl != null && opdsurl.length() != 0) {

            URL url = URLUtils.URLWithString(opdsurl);
            if (url != null) {
                DocumentManager dm = DocumentManager.sharedManager();

                dm.resumeDownloads();

                dm.addDocumentsFromOPDSFeedURL(url, false, new RunnableWith<Integer>(){

                    @Override
                    public void run(Integer added) {

                        // Cleared whatever count is passed, so a feed that adds nothing still ends
                        // the loading state.
                        loading = false;

                        ViewController vc = Application.topViewController();
                        // Exact class match, so the picker is refreshed here only when it is the
                        // top controller; otherwise it refills itself in viewWillAppear.
                        if (vc.getClass() == DocumentPickerViewController.class) {
                            ((DocumentPickerViewController) vc).refreshDocumentPicker();
                        }

                        if (download) {
                            DocumentManager.sharedManager().downloadMostRecentDocument();
                        }
                    }

                });

                // Queue up a request to do it again in 1hr
                Dispatch.cancelPreviousPerformRequestsWithSelector(this, "refreshDocuments", null);
                // Cancelling first keeps a single pending refresh, since refreshDocuments comes
                // back here each time it runs; 60 * 60 is the hour-long delay.
                Dispatch.performSelectorAfterDelay(this, "refreshDocuments", null, 60 * 60);
            }
        }
    }


    /**
     * Setting loading first makes the picker blank on its next refresh while the document list is
     * emptied and the feed reloaded.
     */
    public void removeAllDocumentsAndRefresh() {

        loading = true;

        DocumentManager.sharedManager().removeAllDocuments();
        refreshDocuments();
    }

    /**
     * The launcher creates the controller, so the scrapbook is handed over in the onLoad callback
     * once the controller exists; it is then presented over whatever is currently on top.
     */
    public void openScrapbook() {

        ViewLauncher l = ViewLauncher.launcherForClass(ScrapbookViewController.class);
        l.onLoad(new RunnableWith<ScrapbookViewController>(){
            @Override
            public void run(ScrapbookViewController vc) {
                vc.openScrapbook(scrapbook);
            }
        });

        Application.topViewController().presentViewController(l);
    }

    /**
     * Same launch pattern as openScrapbook; the document is final so the anonymous callback can
     * capture it.
     */
    public void openDocument(final Document document) {

        ViewLauncher l = ViewLauncher.launcherForClass(DocumentViewController.class);
        l.onLoad(new RunnableWith<DocumentViewController>(){
            @Override
            public void run(DocumentViewController vc) {
                vc.openDocument(document);
            }
        });

        Application.topViewController().presentViewController(l);
    }

    public void openDocumentPicker() {


        ViewLauncher l = ViewLauncher.launcherForClass(DocumentPickerViewController.class);

        Application.topViewController().presentViewController(l);
    }


    public boolean isLoading() {
        return loading;
    }


    void initSettingsFromUrl(String url) {

        if (url == null || url.length() == 0) {
            return;
        }

        StringBuilder targetUrl = new StringBuilder(512);

        if (url.startsWith("pugpigreader://")) {
            String s = url.substring(15);

            // Accept the scheme with or without its colon
            if (s.startsWith("https://")) {
                s = s.substring(8);
                targetUrl.append("https://");
            }
            else if (s.startsWith("https//")) {
                s = s.substring(7);
                targetUrl.append("https://");
            }
            else if (s.startsWith("http://")) {
                s = s.substring(7);
                targetUrl.append("http://");
            }
            else if (s.startsWith("http//")) {
                s = s.substring(6);
                targetUrl.append("http://");
            }
            else {
                targetUrl.append("http://");
            }

            // The last # starts the settings, so a # earlier in the address stays part of the URL.
            int fragmentPos = s.lastIndexOf('#');

            int paneModel = 0;
            boolean verticalScrolling = true;
            boolean verticalPaging = false;
            float minFontSize = 1.0f;
            float maxFontSize = 1.4f;
            float fontSizeIncrement = 0.2f;
            String fontSizeScript = "";


            if (fragmentPos != -1) {

                String paramString = s.substring(fragmentPos + 1);
                s = s.substring(0,fragmentPos);

                // Settings are colon-separated name=value pairs. Names match in any case, but
                // values are cut from the original string at an offset equal to the prefix length,
                // e.g. 10 for panemodel=.
                String[] params = paramString.split(":");

                for (String p : params) {

                    // A malformed number or escape throws IllegalArgumentException
                    // (NumberFormatException is a subclass), which skips only that pair and leaves
                    // its default.
                    try {
                        String lcp = p.toLowerCase();
                        if (lcp.startsWith("panemodel=")) {
                            paneModel = Integer.parseInt(p.substring(10));
                        } else if (lcp.startsWith("verticalscrolling=")) {
                            // Any non-zero integer means true.
                            verticalScrolling = Integer.parseInt(p.substring(18)) != 0;
                        } else if (lcp.startsWith("verticalpaging=")) {
                            verticalPaging = Integer.parseInt(p.substring(15)) != 0;
                        } else if (lcp.startsWith("minfontsize=")) {
                            minFontSize = Float.parseFloat(p.substring(12));
                        } else if (lcp.startsWith("maxfontsize=")) {
                            maxFontSize = Float.parseFloat(p.substring(12));
                        } else if (lcp.startsWith("fontsizeincrements=")) {
                            fontSizeIncrement = Float.parseFloat(p.substring(19));
                        } else if (lcp.startsWith("fontsizescript=")) {

                            fontSizeScript = URLDecoder.decode(p.substring(15).replaceAll("\\+", " "));
                        }
                    } catch (IllegalArgumentException e) {

                    }

                }
            }

            targetUrl.append(s);

            String endpointURL = targetUrl.toString();

            UserDefaults defaults = new UserDefaults();

            defaults.setObject(endpointURL, "endpointURL");

            // Save to history
            String historyURLs = defaults.stringForKey("endpointHistory");
            // With no saved history the new endpoint alone seeds it; it is still moved to the
            // front below.
            if (historyURLs == null) {
                historyURLs = endpointURL;
            }

            ArrayList<String> history = new ArrayList<String>(Arrays.asList(historyURLs.split("\n")));

            int idx;
            // Every earlier copy is removed so the endpoint appears once, at the top, and the list
            // is then cut to the five most recent.
            while((idx = history.indexOf(endpointURL)) != -1) {
                history.remove(idx);
            }
            history.add(0, endpointURL);


            while (history.size() > 5) {
                history.remove(history.size() - 1);
            }

            // Each entry is followed by \n, including the last; split drops the trailing empty
            // string when the list is read back.
            StringBuilder historySb = new StringBuilder();
            for (String historyUrl : history) {
                historySb.append(historyUrl);
                historySb.append("\n");
            }

            defaults.setObject(historySb.toString(), "endpointHistory");

            // Save other stuff
            defaults.setInteger(paneModel, "paneModel");

            defaults.setBool(verticalScrolling, "verticalScrolling");

            defaults.setBool(verticalPaging, "verticalPaging");

            defaults.setFloat(minFontSize, "minFontSize");
            defaults.setFloat(maxFontSize, "maxFontSize");
            defaults.setFloat(fontSizeIncrement, "fontSizeIncrements");
            defaults.setObject(fontSizeScript, "fontSizeScript");

            defaults.synchronize();

        }
    }


    /**
     * Smallest width under 361 dp counts as tiny and under 600 dp as small, so every tiny device
     * is also small.
     */
    public static boolean isTinyDevice() {
        return smallestWidthDp() < 361;
    }

    public static boolean isSmallDevice() {

        return smallestWidthDp() < 600;
    }

    /**
     * Uses the shorter side so the result is the same in portrait and landscape; e.g. 1080 x 1920
     * px at density 3 gives 360 dp, which is tiny.
     */
    private static float smallestWidthDp() {
        DisplayMetrics metrics = Application.context().getResources().getDisplayMetrics();

        float widthDp = Application.deviceWidth() / metrics.density;
        float heightDp = Application.deviceHeight() / metrics.density;
        return widthDp < heightDp ? widthDp : heightDp;
    }

    /**
     * The cast truncates: 16 dp at density 1.5 gives 24 px, and at 2.625 gives 42 px.
     */
    public static int dpToPixel(int dp)
    {
        DisplayMetrics metrics = Application.context().getResources().getDisplayMetrics();
        return (int)(dp * metrics.density);
    }
}

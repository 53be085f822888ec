package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.panemanagement.PanePartitioning;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the pages of a data source one at a time, in a WebView that loads the page's cached file.
 * A sideways swipe turns the page, or first moves through the panes that the pane manager splits
 * the page into. Pages send commands as command://name/argument URLs.
 */
public class PagedDocControl extends FrameLayout {

	private static final String COMMAND_SCHEME = "command";
	private static final String IMAGE_CLICK_SCRIPT = "(function(){var im=document.images;for(var i=0;i<im.length;i++)"
			+ "im[i].onclick=function(){location.href='command://onImageClick/'+this.getAttribute('src');};})();\n";
	private static final String CONTENT_SIZE_SCRIPT = "[document.documentElement.scrollWidth,document.documentElement.scrollHeight]";
	private static final String FONT_SIZE_KEY = "fontSize";

	/** Lets command URLs be java.net.URLs; they are never opened. */
	private static final URLStreamHandler COMMAND_HANDLER = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			throw new IOException("A command has no content: " + url);
		}
	};

	private final WebView webView;
	private final ArrayList<GestureDetector> gestureDetectors = new ArrayList<GestureDetector>();
	private final ArrayList<Object[]> observers = new ArrayList<Object[]>(); // observer, key path, context
	private final StringBuilder loadScripts = new StringBuilder();
	private PagedDocControlDelegate delegate;
	private DocumentDataSource dataSource;
	private PanePartitioning paneManager = new SinglePanePartitioning();
	private ImageStore imageStore;
	private PagedDocThumbnailControl navigator;
	private int pageNumber;
	private int pane;
	private int paneCount = 1;
	private boolean scrollEnabled;
	private boolean imageViewingEnabled;
	private boolean monitorPageUpdates;
	private boolean snapshotting;
	private boolean loading;
	private String fontSizeScript;
	private float fontSize = 1;
	private boolean absoluteFontSize;

	private final Runnable snapshot = new Runnable() {
		@Override
		public void run() {
			if (imageStore == null || getWidth() == 0 || getHeight() == 0) {
				return;
			}
			Bitmap image = BitmapUtils.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			if (image != null) {
				webView.draw(new Canvas(image));
				imageStore.setImage(BitmapUtils.createScaledBitmap(image, new Size(image.getWidth() / 2, image.getHeight() / 2)), pageNumber);
				if (navigator != null) {
					navigator.reloadData();
				}
			}
		}
	};

	public PagedDocControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openLink(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageDidLoad();
			}
		});
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gestureDetectors.add(new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean across = Math.abs(velocityX) > Math.abs(velocityY);
				swipe((across ? velocityX : velocityY) < 0 ? 1 : -1, across);
				return true;
			}
		}));
	}

	public void setDelegate(PagedDocControlDelegate delegate) {
		this.delegate = delegate;
	}

	public void setDataSource(DocumentDataSource dataSource) {
		this.dataSource = dataSource;
		if (navigator != null) {
			navigator.reloadData();
		}
	}

	public DocumentDataSource dataSource() {
		return dataSource;
	}

	public void setPaneManager(PanePartitioning paneManager) {
		this.paneManager = paneManager;
	}

	public void setImageStore(ImageStore imageStore) {
		this.imageStore = imageStore;
	}

	public ImageStore imageStore() {
		return imageStore;
	}

	public void setPageNumber(int pageNumber) {
		setPageNumber(pageNumber, false);
	}

	/**
	 * Loads the page, kept within 0..numberOfPages()-1, and tells the navigator and, while page
	 * updates are monitored, the "pageNumber" observers.
	 */
	public void setPageNumber(int pageNumber, boolean animated) {
		this.pageNumber = Math.max(0, Math.min(pageNumber, numberOfPages() - 1));
		pane = 0;
		paneCount = 1;
		removeCallbacks(snapshot);
		loadScripts.setLength(0);
		loading = numberOfPages() > 0;
		if (loading) {
			webView.loadUrl(dataSource.urlForPageNumber(this.pageNumber).toString());
			if (animated) {
				AlphaAnimation fade = new AlphaAnimation(0, 1);
				fade.setDuration(300);
				webView.startAnimation(fade);
			}
		}
		if (navigator != null) {
			navigator.setCurrentPage(this.pageNumber);
		}
		if (monitorPageUpdates) {
			for (Object[] o : new ArrayList<Object[]>(observers)) {
				if (o[1].equals("pageNumber")) {
					try {
						o[0].getClass().getMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class)
								.invoke(o[0], "pageNumber", this, Dictionary.withObject(this.pageNumber, "new"), o[2]);
					} catch (Exception e) {
						throw new RuntimeException("Could not tell " + o[0] + " of the page", e);
					}
				}
			}
		}
	}

	public int pageNumber() {
		return pageNumber;
	}

	public int numberOfPages() {
		return dataSource == null ? 0 : dataSource.numberOfPages();
	}

	/**
	 * The position is a page number.
	 */
	public void restorePosition(Object position) {
		setPageNumber((Integer) position);
	}

	/**
	 * Without scrolling, the page does not see the finger's moves.
	 */
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
		webView.setVerticalScrollBarEnabled(enabled);
	}

	/**
	 * When enabled, a tap on an image of a page sends the command://onImageClick/(image src) command.
	 */
	public void setImageViewingEnabled(boolean enabled) {
		imageViewingEnabled = enabled;
	}

	/**
	 * While page updates are monitored, page changes are told to the observers.
	 */
	public void setMonitorPageUpdates(boolean monitor) {
		monitorPageUpdates = monitor;
	}

	/**
	 * A script run on each page to apply the font size: a format whose one %f is the size.
	 */
	public void setFontSizeScriptString(String script) {
		fontSizeScript = script;
	}

	public void initFontSizeFromUserDefaults() {
		float size = new UserDefaults().floatForKey(FONT_SIZE_KEY);
		fontSize = size > 0 ? size : 1;
	}

	public void saveFontSizeToUserDefaults() {
		UserDefaults userDefaults = new UserDefaults();
		userDefaults.setFloat(fontSize, FONT_SIZE_KEY);
		userDefaults.synchronize();
	}

	/**
	 * Goes to the next size, and back to min after max, and applies it to the page. Absolute sizes
	 * are CSS pixels; others scale the page's own size (1 = 100%).
	 */
	public void cycleFontSizeFrom(float min, float max, float step, boolean isAbsolute) {
		absoluteFontSize = isAbsolute;
		fontSize = fontSize + step > max + step / 2 ? min : fontSize + step;
		evaluateJavaScript(fontSizeScript());
	}

	private String fontSizeScript() {
		String format = fontSizeScript != null ? fontSizeScript
				: absoluteFontSize ? "document.body.style.fontSize = '%fpx';" : "document.body.style.fontSize = (%f*100) + '%%';";
		return String.format(Locale.US, format, fontSize);
	}

	public void setNavigator(PagedDocThumbnailControl navigator) {
		this.navigator = navigator;
		navigator.setPageControl(this);
	}

	/**
	 * The listener hears the taps and swipes on the pages.
	 */
	public void addGestureListener(GestureDetector.SimpleOnGestureListener listener) {
		gestureDetectors.add(new GestureDetector(getContext(), listener));
	}

	public void addObserver(Object observer, String keyPath, int options, Object context) {
		observers.add(new Object[] { observer, keyPath, context });
	}

	public void removeObserver(Object observer, String keyPath) {
		for (int i = observers.size() - 1; i >= 0; i--) {
			if (observers.get(i)[0] == observer && observers.get(i)[1].equals(keyPath)) {
				observers.remove(i);
			}
		}
	}

	/**
	 * While snapshotting, each page is drawn into the image store once it has loaded.
	 */
	public void startSnapshotting() {
		snapshotting = true;
	}

	public void stopSnapshotting() {
		snapshotting = false;
		removeCallbacks(snapshot);
	}

	public void destroy() {
		stopSnapshotting();
		webView.destroy();
	}

	/**
	 * Runs the script in the page on screen; while a page loads, again once it has loaded.
	 */
	public void evaluateJavaScript(String script) {
		webView.evaluateJavascript(script, null);
		if (loading) {
			loadScripts.append(script).append(";\n");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		for (GestureDetector detector : gestureDetectors) {
			detector.onTouchEvent(event);
		}
		if (!scrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Moves to the next (step 1) or previous (-1) pane in the swipe's direction, or else, for a
	 * sideways swipe, to that page.
	 */
	private void swipe(int step, boolean across) {
		Size viewSize = new Size(getWidth(), getHeight());
		Point from = paneManager.paneOrigin(pane, viewSize);
		Point to = paneManager.paneOrigin(pane + step, viewSize);
		if (pane + step >= 0 && pane + step < paneCount && (across ? to.x != from.x : to.y != from.y)) {
			pane += step;
			webView.scrollTo(to.x, to.y);
		} else if (across && pageNumber + step >= 0 && pageNumber + step < numberOfPages()) {
			setPageNumber(pageNumber + step, true);
		}
	}

	/**
	 * Applies the font size, readies the images, runs the scripts given while the page loaded and
	 * measures the page into panes.
	 */
	private void pageDidLoad() {
		loading = false;
		String script = fontSizeScript() + ";\n" + (imageViewingEnabled ? IMAGE_CLICK_SCRIPT : "") + loadScripts + CONTENT_SIZE_SCRIPT;
		loadScripts.setLength(0);
		webView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				float density = getResources().getDisplayMetrics().density;
				try {
					JSONArray size = new JSONArray(value);
					paneCount = paneManager.numberOfPanes(new Size((float)size.getDouble(0) * density, (float)size.getDouble(1) * density),
							new Size(getWidth(), getHeight()));
				} catch (JSONException e) {
					paneCount = 1;
				}
			}
		});
		if (snapshotting) {
			removeCallbacks(snapshot);
			postDelayed(snapshot, 500);
		}
	}

	/**
	 * A command goes to the delegate; a link goes to the delegate, then to its page of the
	 * document; any other link is left to the WebView.
	 */
	private boolean openLink(String url) {
		try {
			if (url.startsWith(COMMAND_SCHEME + ":")) {
				if (delegate != null) {
					delegate.documentDidExecuteCommand(this, new URL(null, url, COMMAND_HANDLER));
				}
				return true;
			}
			URL link = new URL(url);
			if (delegate != null && delegate.documentDidClickLink(this, link)) {
				return true;
			}
			for (int i = 0; i < numberOfPages(); i++) {
				if (dataSource.urlForPageNumber(i).sameFile(link)) {
					setPageNumber(i, true);
					return true;
				}
			}
		} catch (MalformedURLException e) {
			return false;
		}
		return false;
	}
}

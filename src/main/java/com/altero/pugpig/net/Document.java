package com.altero.pugpig.net;

import android.util.Base64;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.panemanagement.PanePartitioning;
import com.altero.pugpig.ui.ImageStore;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A document (an edition) of the OPDS feed. Its state is kept in its folder, configurationPath(), beside its
 * cache. download() fetches its source (its own feed) into the cache, and its document type queues the rest.
 * Downloads and queued operations run one at a time, in the order queued, on a thread of the document's.
 */
public class Document {

	private static final String STATE_FILE = "document.json";
	private static final int TIMEOUT = 30000;

	private final String configurationPath;
	private final DocumentCache cache;
	private final String identifier;
	private String title;
	private URL coverURL;
	private Date updatedDate;
	private URL sourceURL;
	private String MIMEType;
	private String productIdentifier; // set when the document is sold
	private HTMLManifestDocumentType documentType;
	private ImageStore imageStore;
	private DocumentDataSource dataSource; // read once from the downloaded feed
	private volatile float downloadProgress;
	private volatile boolean downloadFailed;
	boolean downloading; // stored, so that resumeDownloads restarts a download cut off by a restart
	private boolean removed;

	// The running download
	private ThreadPoolExecutor queue;
	private Dictionary requestHeaders;
	private volatile boolean stopped;
	private int pendingTasks;
	private int queuedAssets;
	private int finishedAssets;

	Document(String configurationPath, String identifier, String title, URL coverURL, Date updatedDate, URL sourceURL,
			String MIMEType, String productIdentifier) {
		this.configurationPath = configurationPath;
		this.cache = new DocumentCache(configurationPath + "/cache");
		this.identifier = identifier;
		this.title = title;
		this.coverURL = coverURL;
		this.updatedDate = updatedDate;
		this.sourceURL = sourceURL;
		this.MIMEType = MIMEType;
		this.productIdentifier = productIdentifier;
	}

	/**
	 * The document stored in the folder; null when there is none.
	 */
	static Document documentAtPath(String path) {
		byte[] data = DataUtils.dataWithContentsOfFile(path + "/" + STATE_FILE);
		if (data == null) {
			return null;
		}
		try {
			JSONObject state = new JSONObject(new String(data));
			Document document = new Document(path, state.getString("identifier"), state.optString("title", null),
					URLUtils.URLWithString(state.optString("coverURL", null)),
					state.has("updatedDate") ? new Date(state.getLong("updatedDate")) : null,
					URLUtils.URLWithString(state.getString("sourceURL")), state.getString("MIMEType"),
					state.optString("productIdentifier", null));
			document.downloadProgress = (float) state.getDouble("downloadProgress");
			document.downloadFailed = state.getBoolean("downloadFailed");
			document.downloading = state.getBoolean("downloading");
			return document;
		} catch (JSONException e) {
			Helper.Log("Could not read the document in %s: %s", path, e);
			return null;
		}
	}

	synchronized void save() {
		if (removed) {
			return;
		}
		try {
			JSONObject state = new JSONObject();
			state.put("identifier", identifier);
			state.putOpt("title", title);
			state.putOpt("coverURL", coverURL == null ? null : coverURL.toString());
			state.putOpt("updatedDate", updatedDate == null ? null : updatedDate.getTime());
			state.put("sourceURL", sourceURL.toString());
			state.put("MIMEType", MIMEType);
			state.putOpt("productIdentifier", productIdentifier);
			state.put("downloadProgress", (double) downloadProgress);
			state.put("downloadFailed", downloadFailed);
			state.put("downloading", downloading);
			DataUtils.writeToFile(state.toString().getBytes(), configurationPath + "/" + STATE_FILE);
		} catch (JSONException e) {
			Helper.Log("Could not store the document %s: %s", identifier, e);
		}
	}

	/**
	 * Takes the feed's newer description of the same document.
	 */
	synchronized void updateFrom(Document document) {
		title = document.title;
		coverURL = document.coverURL;
		updatedDate = document.updatedDate;
		sourceURL = document.sourceURL;
		MIMEType = document.MIMEType;
		productIdentifier = document.productIdentifier;
		save();
	}

	/**
	 * Stops its download and deletes its folder.
	 */
	synchronized void remove() {
		removed = true;
		stopped = true;
		deleteFile(new File(configurationPath));
	}

	private static void deleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public String identifier() {
		return identifier;
	}

	public String title() {
		return title;
	}

	public URL coverURL() {
		return coverURL;
	}

	public Date updatedDate() {
		return updatedDate;
	}

	/**
	 * Starts the download, unless one is running. A sold document is downloaded only when an authorisation has
	 * purchased it or hands back credentials for it, which are then sent with its requests.
	 */
	public void download() {
		if (isDownloading()) {
			return;
		}
		if (productIdentifier == null) {
			start(null);
			return;
		}
		List<Authorisation> authorisations = DocumentManager.sharedManager().authorisations();
		for (Authorisation authorisation : authorisations) {
			if (authorisation.hasPurchasedProductIdentifier(productIdentifier)) {
				start(null);
				return;
			}
		}
		requestCredentials(authorisations, 0);
	}

	/**
	 * Asks each authorisation in turn until one hands back a username and password, or headers.
	 */
	private void requestCredentials(final List<Authorisation> authorisations, final int index) {
		if (index == authorisations.size()) {
			Helper.Log("No authorisation for %s", productIdentifier);
			return;
		}
		authorisations.get(index).requestCredentialsForProductIdentifier(productIdentifier, new AuthCompletionHandler() {
			public void run(String productIdentifier, String username, String password, Dictionary headers, AuthError error) {
				if (username != null && password != null) {
					byte[] credentials = (username + ":" + password).getBytes();
					start(Dictionary.withObject("Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP), "Authorization"));
				} else if (headers != null) {
					start(headers);
				} else {
					requestCredentials(authorisations, index + 1);
				}
			}
		});
	}

	/** Whether a download of this document is running (the document list shows its progress meanwhile). */
	public synchronized boolean isDownloading() {
		return pendingTasks > 0;
	}

	private synchronized void start(Dictionary headers) {
		if (pendingTasks > 0) {
			return;
		}
		requestHeaders = headers;
		stopped = false;
		queuedAssets = 0;
		finishedAssets = 0;
		downloadProgress = 0;
		dataSource = null;
		downloading = true;
		save();
		documentType().documentReset(this);
		enqueue(new Runnable() {
			public void run() {
				fetch(sourceURL, null, true);
			}
		});
	}

	private synchronized HTMLManifestDocumentType documentType() {
		if (documentType == null) {
			documentType = DocumentTypeManager.sharedManager().documentTypeForMIMEType(MIMEType);
		}
		return documentType;
	}

	public DocumentCache cache() {
		return cache;
	}

	public String configurationPath() {
		return configurationPath;
	}

	public URL sourceURL() {
		return sourceURL;
	}

	public boolean downloadURL(URL url) {
		return downloadURL(url, null);
	}

	/**
	 * Queues the URL's download into the cache; its type hears of it when it is done. False for null.
	 */
	public boolean downloadURL(final URL url, final Dictionary userInfo) {
		if (url == null) {
			return false;
		}
		synchronized (this) {
			queuedAssets++;
		}
		enqueue(new Runnable() {
			public void run() {
				fetch(url, userInfo, false);
			}
		});
		return true;
	}

	/**
	 * Runs the operation off the main thread, after the downloads queued before it.
	 */
	public void queueDownloadOperation(Runnable operation) {
		enqueue(operation);
	}

	private synchronized void enqueue(final Runnable task) {
		if (queue == null) {
			queue = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			queue.allowCoreThreadTimeOut(true);
		}
		pendingTasks++;
		queue.execute(new Runnable() {
			public void run() {
				try {
					if (!stopped) {
						task.run();
					}
				} catch (RuntimeException e) {
					Helper.Log("Download of %s failed: %s", identifier, e);
					setDownloadFailed(true);
				}
				taskDone();
			}
		});
	}

	/**
	 * After the last queued task, the download is over: downloaded unless it failed.
	 */
	private synchronized void taskDone() {
		if (--pendingTasks > 0) {
			return;
		}
		if (!stopped) {
			downloadProgress = 1;
		}
		downloading = false;
		save();
	}

	private void fetch(URL url, Dictionary userInfo, boolean isSource) {
		HTMLManifestDocumentType type = documentType();
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (requestHeaders != null) {
				for (Object name : requestHeaders.allKeys()) {
					connection.setRequestProperty((String) name, (String) requestHeaders.objectForKey((String) name));
				}
			}
			InputStream in = connection.getInputStream();
			int length = connection.getContentLength();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[16 * 1024];
			try {
				for (int read; (read = in.read(buffer)) != -1; ) {
					data.write(buffer, 0, read);
					if (!isSource && length > 0) {
						type.documentDidReceivePartOfURL(this, url, userInfo, (float) data.size() / length);
					}
				}
			} finally {
				in.close();
			}
			cache.setData(data.toByteArray(), url);
			URLResponse response = new URLResponse(connection.getURL(), connection.getResponseCode(), connection.getContentType());
			boolean handled = isSource ? type.documentDidFinishDownloadingSourceURL(this, url, response, userInfo)
					: type.documentDidFinishDownloadingAssetURL(this, url, response, userInfo);
			if (!handled) {
				setDownloadFailed(true);
			} else if (isSource) {
				// The type has seen whether the previous download failed; this one has not, so far.
				downloadFailed = stopped;
			} else if (userInfo == null || userInfo.objectForKey("fractionalSize") == null) {
				// Plain files count towards the progress here; a zip enclosure's share is counted by its type.
				synchronized (this) {
					setDownloadProgress(Math.max(downloadProgress, (float) ++finishedAssets / queuedAssets));
				}
			}
		} catch (IOException e) {
			Helper.Log("Could not download %s: %s", url, e);
			setDownloadFailed(true);
		}
	}

	public boolean previousDownloadFailed() {
		return downloadFailed;
	}

	/**
	 * A failure stops the running download.
	 */
	public void setDownloadFailed(boolean failed) {
		downloadFailed = failed;
		if (failed) {
			stopped = true;
		}
	}

	public float downloadProgress() {
		return downloadProgress;
	}

	/**
	 * 1 means downloaded and readable, so it is held just below 1 until everything queued is done.
	 */
	public void setDownloadProgress(float progress) {
		downloadProgress = progress >= 1 && isDownloading() ? 0.99f : progress;
	}

	/**
	 * The pages of the downloaded document; null before it is downloaded.
	 */
	public synchronized DocumentDataSource dataSource() {
		if (dataSource == null && downloadProgress >= 1) {
			dataSource = documentType().dataSourceForDocument(this);
		}
		return dataSource;
	}

	public synchronized ImageStore imageStore() {
		if (imageStore == null) {
			imageStore = new ImageStore(configurationPath + "/images");
		}
		return imageStore;
	}

	/**
	 * A new instance of the PanePartitioning subclass.
	 */
	public PanePartitioning paneManagerWithClass(Class paneManagerClass) {
		try {
			return (PanePartitioning) paneManagerClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Handles Atom feed documents: once the feed itself downloads, each entry's zip enclosures are
 * queued, or, if it has none, its cache manifest and alternate page, skipping links whose cached
 * modified date is not older than the entry's updated date. Enclosure progress is measured in
 * fractions of the summed enclosure lengths. Finished fractions accumulate in
 * totalEnclosureSizeDownloaded, which is persisted under the document's configuration path, while
 * in-flight fractions sit in enclosureURLs keyed by URL path. Finished zips are unzipped on the
 * document's download queue, and other assets go to the superclass and get their entry date
 * recorded as last-modified.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;

public class AtomFeedDocumentType extends HTMLManifestDocumentType
{
// Initialisation

private static boolean registered = DocumentTypeManager.sharedManager().registerClass( AtomFeedDocumentType.class, 
																						 "application/atom+xml" );

/**
 * Deliberately empty: calling any static method initialises the class, which runs the registration
 * above.
 */
public static void register()

	{
	}
		
	protected Object init()
	
	{
	return super.init();
	}

// Private properties

private void setEnclosureURLs( Dictionary newEnclosureURLs ) // Key URL path, value fractional size

	{
	enclosureURLs = newEnclosureURLs;
	}
	
private Dictionary enclosureURLs()

	{
	return enclosureURLs;
	}
	
private void setTotalEnclosureSizeDownloaded( float newTotalEnclosureSizeDownloaded )

	{
	totalEnclosureSizeDownloaded = newTotalEnclosureSizeDownloaded;
	}
	
private float totalEnclosureSizeDownloaded()

	{
	return totalEnclosureSizeDownloaded;
	}

private void setUnzipError( boolean newUnzipError )

	{
	unzipError = newUnzipError;
	}
	
private boolean unzipError()

	{
	return unzipError;
	}	

// Private class methods

private static boolean addContentEnclosuresForEntry( AtomEntry entry, Document document,
													 Date date, Dictionary enclosures ) // Key URL, value length

	{
	boolean atLeastOneAdded = false;
	// Only links with rel enclosure and type application/zip under this entry's node are
	// considered.
	String query = "atom:link[@rel='enclosure' and @type='application/zip']";
	AtomFeed feed = entry.feed();
	Node[] nodes = feed.nodesFromQuery( query, entry.node() );
	if ( nodes == null || nodes.length == 0 ) return atLeastOneAdded;
	
	for ( Node node : nodes )
		{
		URL url = feed.urlFromQuery( "@href", node );
		if ( url != null )
			{
			// After a failed download every enclosure is skipped, so the entry falls back to its
			// manifest and page.
			if ( document.previousDownloadFailed() ) continue;
			Date modifiedDate = document.cache().lastModifiedDateForURL( url );	
			// An enclosure is queued when either date is missing or the cached copy is strictly
			// older than the entry's updated date; an equal date counts as current and is skipped.
			if ( date == null || modifiedDate == null || modifiedDate.compareTo( date ) == -1 )
				{
				int length = StringUtils.stringIntegerValue( feed.stringFromQuery( "@length", node ) );
				// Keyed by URL string, so the same URL seen in two entries keeps only the last
				// length read.
				enclosures.setObject( length, url.toString() );
				atLeastOneAdded = true;
				}
			}
		else
			Helper.Log( "Enclosure URL not found for entry in %s", feed.baseURL().toString() );
		}
		
	return atLeastOneAdded;
	}
	
private static boolean isEnclosureURL( URL url, URLResponse response )

	{
	// Matching is by MIME prefix or a case-insensitive "zip" extension; with a null response only
	// the extension can match.
	String pathExtension = URLUtils.URLPathExtension( url );
	if ( pathExtension != null ) pathExtension = pathExtension.toLowerCase();
	
	String MIMEType = response != null ? response.MIMEType() : null;
	return ( MIMEType != null && MIMEType.startsWith( "application/zip" ) )
		   || 
		   ( pathExtension != null && pathExtension.equals( "zip" ) );
	} 
	
// Overridden superclass methods

public void documentReset( Document document )

	{
	super.documentReset( document );
	
	setUnzipError( false );
	}

public boolean documentDidFinishDownloadingSourceURL( final Document document, URL sourceURL,
													  URLResponse response, Dictionary userInfo )

	{
	// Progress state starts fresh for every feed download.
	setTotalEnclosureSizeDownloaded( 0 );
	setEnclosureURLs( new Dictionary() );
	
	// Download each entry's zip enclosures, or else its page and manifest

	byte[] data = document.cache().dataForURL( sourceURL );	
	AtomFeed feed = (AtomFeed)new AtomFeed().initWithData( data );
	feed.setBaseURL( sourceURL );

	Dictionary enclosures = new Dictionary();	// Key URL, value length
	
	for ( int entryIndex = 0; entryIndex < feed.numberOfEntries(); entryIndex++ )
		{
		AtomEntry entry = feed.entryAtIndex( entryIndex );
		Date date = entry.updatedDate();
		boolean atLeastOneEnclosureAdded = addContentEnclosuresForEntry( entry, document,
																		 date, enclosures );
		// An entry with queued enclosures needs neither its manifest nor its page.
		if ( atLeastOneEnclosureAdded ) continue;
		
		URL manifestURL = entry.relatedLinkOfType( "text/cache-manifest" );
		if ( manifestURL != null )
			if ( downloadURL( manifestURL, document, date ) )
				super.setManifestCount( super.manifestCount() + 1 );
		
		URL url = entry.alternateLink();
		if ( url == null )
			{
			Helper.Log( "Source URL not found for entry in %s", 
						sourceURL == null ? "(null)" : sourceURL.toString() );
			// A missing alternate link marks the whole document as failed, which later makes
			// enclosure and date checks fall through.
			document.setDownloadFailed( true );
			}
		
		if ( downloadURL( url, document, date ) )
			super.setPageCount( super.pageCount() + 1 );
		}
	
	if ( enclosures.count() != 0 )
		{	
		// Add up the size of all the files to be downloaded
		
		float totalSize = 0;
		// Two passes are needed because each fraction depends on the total; lengths of 300 and 100
		// give fractions 0.75 and 0.25.
		ArrayList keys = enclosures.allKeys();
		
		for ( int keyIndex = 0; keyIndex < keys.size(); keyIndex++ )
			{
			Number length = (Number)enclosures.objectForKey( (String)keys.get( keyIndex ) );
			if ( length != null )
				totalSize += (float)length.intValue();
			}
		
		// Now download them, storing that 'fractional size' in each dictionary
	
		for ( int keyIndex = 0; keyIndex < keys.size(); keyIndex++ )
			{
			String keyString = (String)keys.get( keyIndex );
			URL url = URLUtils.URLWithString( keyString );
			Number lengthNumber = (Number)enclosures.objectForKey( keyString );
			int length = lengthNumber != null ? lengthNumber.intValue() : 0;
			Dictionary dictionary = new Dictionary();
			// When every length is zero, no fractionalSize is stored and that download contributes
			// nothing to progress.
			if ( totalSize > 0 )
				dictionary.setFloat( (float)length / totalSize, "fractionalSize" );
			document.downloadURL( url, dictionary );
			}
		
		// Writes the just-reset total of zero so a value left over from an earlier download is not
		// reloaded.
		persistTotalDownloadedForDocument( document );		
		}	
		
	return true;
	}

public boolean documentDidFinishDownloadingAssetURL( final Document document, final URL url, 
													 URLResponse response, Dictionary userInfo )

	{
	boolean success = true;
	
	if ( isEnclosureURL( url, response ) )
		{
		// Fire an additional message for that same fractional size for progress purposes only
				
		if ( userInfo != null )
			{
			// Reporting the enclosure as complete first ensures progress includes its full
			// fraction before the fraction is moved into the running total.
			documentDidReceivePartOfURL( document, url, userInfo, 1 );
			float fraction = userInfo.floatForKey( "fractionalSize" );
			totalEnclosureSizeDownloaded += fraction;
			persistTotalDownloadedForDocument( document );	
			
			// Removing the in-flight entry after adding its fraction to the total keeps it from
			// being counted twice.
			enclosureURLs().removeObjectForKey( url.getPath() );
			// Dropping the dictionary makes the next part message recreate it and reload the total
			// from disk.
			if ( document.downloadProgress() >= 1 ) setEnclosureURLs( null );
			}
		
		// Then deal with the zip file 
		
		String path = document.cache().filePathForURL( url );
		// Empty files are not unzipped; a successful unzip below replaces the cached data with an
		// empty array.
		if ( FileManager.fileSize( path ) > 0 )
			{
			Runnable operation = new Runnable()
				{
				public void run()
					{
					if ( document.cache().unzipURL( url, document ) )
						document.cache().setData( new byte[0], url );
					else
						{
						// A failed unzip flags the error and removes the cached zip so it is not
						// treated as present.
						setUnzipError( true );
						document.cache().removeURL( url );
						}
					}
				};
			document.queueDownloadOperation( operation );
			}
		}
	else
		{
		success = super.documentDidFinishDownloadingAssetURL( document, url, response, userInfo );
		if ( success && userInfo != null )
			{
			// The entry date attached by downloadURL becomes the cached modified date compared
			// against on the next feed download.
			Date date = (Date)userInfo.objectForKey( "ModifiedDate" );
			document.cache().setLastModifiedDate( date, url );
			}
		}
	
	return success;
	}
	
public void documentDidReceivePartOfURL( Document document, URL url, Dictionary userInfo, 
										 float fractionComplete )

	{
	// Progress is tracked for anything that looks like a zip or carries a fractionalSize.
	if ( userInfo != null && ( isEnclosureURL( url, null ) || userInfo.objectForKey( "fractionalSize" ) != null ) )
		{
		if ( enclosureURLs() == null )
			{
			setEnclosureURLs( new Dictionary() );
			retrieveTotalDownloadedForDocument( document );
			}
			
		float fractionalSize = userInfo.floatForKey( "fractionalSize" );									// Multiply this by how much it actually downloaded
		// For example, an enclosure worth 0.25 of the total that is half downloaded stores 0.125.
		enclosureURLs.setFloat( fractionalSize * fractionComplete, url.getPath() ); // As this is fired multiple times, replace each time rather than add
		
		float downloaded = totalEnclosureSizeDownloaded;														// The length of the files already downloaded
		
		ArrayList enclosureURLsArray = enclosureURLs.allKeys();									// Plus the contribution from all active downloads
		for ( int urlIndex = 0; urlIndex < enclosureURLsArray.size(); urlIndex++ )
			{
			Number fraction = (Number)enclosureURLs.objectForKey( (String)enclosureURLsArray.get( urlIndex ) );
			downloaded += fraction.floatValue();
			}
		// Progress only moves forward, so a recomputed smaller value is ignored.
		if ( downloaded > document.downloadProgress() )
			document.setDownloadProgress( downloaded );
		}
	}

public DocumentDataSource dataSourceForDocument( Document document )

	{
	// The data source reads the feed from its cached copy, not from the network.
	URL cacheURL = document.cache().cacheURLForURL( document.sourceURL() );
	AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL( cacheURL );
	DocumentDataSource dataSource = (DocumentDataSource)new AtomFeedDataSource().initWithFeed( feed );
	return dataSource;
	}

// Private instance methods

private boolean downloadURL( URL url, Document document, Date date )

	{
	boolean downloadStarted;
	// Without a date the URL is always requested; with one, a cached copy that is not older skips
	// it and returns false so it is not counted.
	if ( date == null ) 
		downloadStarted = document.downloadURL( url );
	else
		{
		if ( url != null && !document.previousDownloadFailed() )
			{
			Date linkDate = document.cache().lastModifiedDateForURL( url );
			if ( linkDate != null && linkDate.compareTo( date ) != -1 ) return false;
			}
		
		// The date travels in userInfo so the finish handler can store it as the URL's modified
		// date.
		Dictionary dictionary = Dictionary.withObject( date, "ModifiedDate" );
		downloadStarted = document.downloadURL( url, dictionary );
		}
	return downloadStarted;
	}

private void persistTotalDownloadedForDocument( Document document )

	{
	// The running total is stored as a single float in a fixed-name file under the configuration
	// path, and retrieveTotalDownloadedForDocument reads the same file back.
	String filename = StringUtils.stringByAppendingPathComponent( document.configurationPath(), "KGDownloadProgress" );		
	byte[] data = DataUtils.dataWithFloat( totalEnclosureSizeDownloaded );		
	DataUtils.writeToFile( data, filename );
	}

private void retrieveTotalDownloadedForDocument( Document document )

	{
	String filename = StringUtils.stringByAppendingPathComponent( document.configurationPath(), "KGDownloadProgress" );		
	byte[] data = DataUtils.dataWithContentsOfFile( filename );		
	totalEnclosureSizeDownloaded = DataUtils.floatFromData( data );
	}

// Member variables

protected Dictionary		enclosureURLs;
protected float				totalEnclosureSizeDownloaded;
protected boolean			unzipError;
}

/*
 * Lists the search hits for a document as a single-choice list and tells listeners which hit is
 * selected. setSearch runs a Search over the current data source, collects up to 50 results with a
 * page title for each when the data source can supply titles, and selects the first one. Each
 * selection, whether by tap or by selectNextResult and selectPreviousResult, fires control event 2
 * through an EventManager. When there are no hits the list holds one shared placeholder row, and
 * isEmpty blocks selection and stepping. The adapter keeps its title list aligned by index with
 * its results.
 */
package com.altero.pugpigreader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.Control;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class SearchResultsControl extends ListView implements Control {

	/**
	 * Shared placeholder compared by identity; currentResult maps it to null and getView shows a
	 * no-results label for it.
	 */
	protected static SearchResult searchResultNotFound = new SearchResult();
	
	protected DocumentDataSource dataSource;
	protected Search currentSearch;
    protected SearchAdapter adapter;
    /**
     * True while the list holds only the placeholder or nothing, which is also the starting state.
     */
    protected boolean isEmpty = true;
    protected boolean canShowTitles = false;
	
	public SearchResultsControl(Context context) {
		super(context);
		initControl();
	}

	public SearchResultsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}
	
	public SearchResultsControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	public void setDataSource(DocumentDataSource newDataSource) {
		// Setting the same source again keeps the current search; a new source drops it and clears
		// its highlights.
		if (dataSource != newDataSource) {
			dataSource = newDataSource;
			canShowTitles = dataSource instanceof DocumentExtendedDataSource;
			setCurrentSearch(null);
		}
	}
	
	public SearchResult currentResult() {
		// With no row checked the position is -1, and getItemAtPosition returns null for it.
		SearchResult res = (SearchResult)getItemAtPosition(getCheckedItemPosition());
		if (res == searchResultNotFound) res = null;
		return res;
	}
	
	public void setSearch(String searchTerm) {
		// Checking position -1 makes getCheckedItemPosition report -1, so the selectNextResult at
		// the end lands on row 0.
		setItemChecked(-1, true);
		adapter.clear();
		adapter.titles.clear();
		
		String term = searchTerm.trim();
		setCurrentSearch((Search)new Search().initWithSearchTerm(term, dataSource));
		if (term.length() != 0) {
			// At most 50 results are pulled; the loop stops early when the search returns null.
			int searchGrainLimit = 50;
			for (int i = 0; i < searchGrainLimit; i++) {
				SearchResult result = currentSearch.nextSearchResult();
				if (result == null) break;
				adapter.add(result);

				// Uses an empty title when the data source has no titles; getView hides an empty
				// title.
				String title = canShowTitles ? ((DocumentExtendedDataSource)dataSource).titleForPageNumber(result.pageNumber()) : "";
				adapter.titles.add(title);
			}
		}
		
		isEmpty = adapter.getCount() == 0;
		// The placeholder keeps one row visible so the no-results text can be shown.
		if (isEmpty) adapter.add(searchResultNotFound);
		adapter.notifyDataSetChanged();
		
		selectNextResult();
	}
	
	/**
	 * Resets to the placeholder without firing an event, so listeners are not told.
	 */
	public void clearSearch() {
		setCurrentSearch(null);
		setItemChecked(-1, true);
		adapter.clear();
		adapter.titles.clear();
		adapter.add(searchResultNotFound);
		isEmpty = true;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * For example, with three results and row 2 checked, 3 < 3 fails and stepping is blocked; with
	 * nothing checked, position -1 becomes 0 and stepping is allowed.
	 */
	public boolean canSelectNextResult() {
		boolean canSelect = false;
		if (!isEmpty) {
			int resultIdx = getCheckedItemPosition();
			if (++resultIdx < getCount()) {
				canSelect = true;
			}
		}
		return canSelect;
	}
	
	public boolean canSelectPreviousResult() {
		boolean canSelect = false;
		if (!isEmpty) {
			int resultIdx = getCheckedItemPosition();
			if (--resultIdx >= 0) {
				canSelect = true;
			}
		}
		return canSelect;
	}
	
	public void selectNextResult() {
		if (!isEmpty) {
			int resultIdx = getCheckedItemPosition();
			if (++resultIdx < getCount()) {
				setItemChecked(resultIdx, true);
				sendActionsForControlEvents(2);
			}
		}
	}
	
	public void selectPreviousResult() {
		if (!isEmpty) {
			int resultIdx = getCheckedItemPosition();
			if (--resultIdx >= 0) {
				setItemChecked(resultIdx, true);
				sendActionsForControlEvents(2);
			}
		}
	}

	/**
	 * Highlights from the old search are cleared before it is replaced; passing the same instance
	 * does nothing.
	 */
	private void setCurrentSearch(Search newCurrentSearch) {
		if (currentSearch != newCurrentSearch) {
			if (currentSearch != null) {
				currentSearch.clearHighlights();
			}
			
			currentSearch = newCurrentSearch;
		}
	}
	
	private void initControl() {
		// Single choice is what lets getCheckedItemPosition name the selected result.
		this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new SearchAdapter(getContext());
		this.setAdapter(adapter);
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
				// Taps on the placeholder row are ignored.
				if (!isEmpty) {
					setItemChecked(position, true);
					sendActionsForControlEvents(2);
				}
				
			}
		});
	}
	
	private static class SearchAdapter extends ArrayAdapter<SearchResult> {
		
		private ArrayList<String> titles = new ArrayList<String>();
		
		private LayoutInflater inflater;
		
		public SearchAdapter(Context ctx) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(ctx, 0);
			inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.searchresult, parent, false);
			}
			
			SearchResult entry = getItem(position);
			
			// The row layout's first child is the title and its second child the snippet.
			TextView title = (TextView)((ViewGroup)convertView).getChildAt(0);
			TextView snippet = (TextView)((ViewGroup)convertView).getChildAt(1);
			
			if (entry == searchResultNotFound) {
				title.setText(StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found"));
				title.setVisibility(View.VISIBLE);
				snippet.setText("");
			} else {
				String titleText = titles.get(position);
				title.setText(titleText);
				title.setVisibility(titleText.length() > 0 ? View.VISIBLE : View.GONE);
				snippet.setText(entry.snippet());
			}
			
			return convertView;
		}
	}

	private Control.EventManager eventManager = new Control.EventManager(this);

	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		eventManager.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		eventManager.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		eventManager.sendActionsForControlEvents(controlEvents, this);
	}

	/**
	 * Unlike sendActionsForControlEvents, lets the caller report a sender other than this control.
	 */
	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		eventManager.sendActionsForControlEvents(controlEvents, sender);
	}

}

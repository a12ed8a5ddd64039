/*
 * Shows a searchable list of time zones and reports the row the user taps. onCreateView installs
 * this fragment's own toolbar as the support action bar, loads the list from TimeZoneUtils and
 * scrolls to the device's default zone. onCreateOptionsMenu sets up a SearchView whose text
 * changes replace the shared timezones field. The inner adapter keeps no copy: it reads that field
 * directly, so each replacement is followed by notifyDataSetChanged. A tap passes the row's map to
 * the TimezoneCallback and pops the picker with a back press.
 */
package app.chat4;

import app.callback.TimezoneCallback;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.DrawableIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat.AttrIds;
import app.chat.LayoutIds;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.TimeZoneUtils;
import app.common.AppUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

public class TimezonePickerFragment extends DialogFragment implements SearchView.OnQueryTextListener {
	
	/**
	 * Shared with the adapter; searches replace the list instead of changing it in place.
	 */
	private ArrayList<Map<String, Object>> timezones = new ArrayList<Map<String, Object>>();
	private TimezoneAdapter adapter;
	private RecyclerView recyclerView;
	private TimezoneCallback callback;
	private Handler handler;
	
	public TimezonePickerFragment() {
		
		handler = new Handler();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Must be set before a row is tapped, because the click handler calls it without a check.
	 */
	public void setCallback(TimezoneCallback callback) {
		
		this.callback = callback;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops the slot picker's confirm item so that only search shows while this picker is
		// open.
		menu.clear();
		
		getActivity().getMenuInflater().inflate(LayoutIds.searchMenu, menu);
		
		final MenuItem item = menu.findItem(ViewIds.actionSearch);
		final SearchView searchView = (SearchView) item.getActionView();
		searchView.setOnQueryTextListener(this);
		// Keeps the search field open and lets it use the whole toolbar width.
		searchView.setIconifiedByDefault(false);
		searchView.setMaxWidth(Integer.MAX_VALUE);
		
		// Collapse the icon to zero size so it is not shown
		ImageView img = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
		img.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		
		SearchView.SearchAutoComplete searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
		searchText.setTypeface(AppUtils.getRegularTypeface());
		searchText.setHint(StringRes.searchHint);
		
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					
					// Redraws the rows on collapse; the list from the last query is left as it is.
					if (adapter != null) {
						
						adapter.notifyDataSetChanged();
					}
					
					return true; 
				}
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					
					return true; 
				}
			});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(LayoutRes.fragmentTimezonePicker, container, false);
		Toolbar toolbar = view.findViewById(ViewIds.toolbar);
		
		toolbar.setTitle(getString(StringRes.timezone));
		
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		
		if (actionBar != null){
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(DrawableIds.homeIndicator);
		}
		
		if (toolbar.getNavigationIcon() != null) {
			
			int color = ColorUtils.getColor(toolbar.getContext(), AttrIds.toolbarIconColor);
			toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		
		// The first list comes from a null query, before any search text exists.
		timezones = TimeZoneUtils.searchTimeZones(null);
		
		recyclerView = view.findViewById(ViewIds.timezoneList);
		adapter = new TimezoneAdapter();
		
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		// Scrolls to the index that indexOfZoneId reports for the device's default zone id.
		recyclerView.scrollToPosition(TimeZoneUtils.indexOfZoneId(timezones, TimeZone.getDefault().getID()));
		
		setHasOptionsMenu(true);
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			
			// The search field may have the keyboard open, so it is hidden before the picker is
			// popped.
			ChatUtils.hideKeyboard(getView());
			getActivity().onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		
		// The query is trimmed and lower-cased first, e.g. " Paris " becomes "paris".
		timezones = TimeZoneUtils.searchTimeZones(newText.trim().toLowerCase());
		
		if (adapter != null) {
			
			adapter.notifyDataSetChanged();
		}
		
		// Returning false leaves the SearchView's own handling in place.
		return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting does nothing extra, since filtering already runs on each change.
		return false;
	}
	
	class TimezoneAdapter extends RecyclerView.Adapter<TimezoneAdapter.TimezoneViewHolder> {
		
		/**
		 * Read once when the adapter is created and compared with each row's "id" without regard
		 * to case.
		 */
		String defaultId = TimeZone.getDefault().getID();
		
		public TimezoneAdapter() {
			
			
		}
		
		@Override
		public TimezoneAdapter.TimezoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemTimezone, parent, false);
			return new TimezoneViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(TimezoneAdapter.TimezoneViewHolder holder, int position) {
			
			// Indexes the outer field, so position must be within the list most recently
			// announced.
			holder.bind(timezones.get(position));
		}
		
		@Override
		public int getItemCount() {
			return timezones.size();
		}
		
		class TimezoneViewHolder extends RecyclerView.ViewHolder {
			
			private TextView nameView;
			private TextView offsetView;
			
			public TimezoneViewHolder(View itemView) {
				
				super(itemView);
				
				nameView = itemView.findViewById(ViewIds.titleText);
				nameView.setTypeface(AppUtils.getRegularTypeface());
				
				offsetView = itemView.findViewById(ViewIds.subtitleText);
				offsetView.setTypeface(AppUtils.getRegularTypeface());
			}
			
			public void bind(final Map<String, Object> timezone) {
				
				final String name = ChatUtils.asString(timezone.get("name"));
				String displayName = null;
				
				if (defaultId.equalsIgnoreCase(ChatUtils.asString(timezone.get("id")))) {
					
					// The device's current zone shows its name inside the current-time-zone
					// format; other rows show the bare name.
					displayName = TimezonePickerFragment.this.getString(StringRes.currentTimezoneFormat, name);
				}
				else displayName = name;
				
				nameView.setText(displayName);
				final String gmt = ChatUtils.asString(timezone.get("gmt"));
				offsetView.setText(gmt);
				
				// The listener is set again on each bind because holders are recycled, and it
				// captures the map just bound.
				itemView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							// The callback runs before the back press, so the slot picker updates
							// its row before its back stack listener restores its toolbar.
							callback.onTimezoneSelected(timezone);
							ChatUtils.hideKeyboard(itemView);
							getActivity().onBackPressed();
						}
					});
			}
		}
	}
}

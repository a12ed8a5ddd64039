/*
 * Shows a dialog that lets the user pick one time slot, and optionally a time zone, for a chat
 * input card read from the "data" argument. onCreateView inflates the layout, installs its toolbar
 * as the activity's support action bar and caches the views. onActivityCreated, which runs after
 * it, parses the card, fills a SlotAdapter with one or more labelled slot lists and wires the time
 * zone row to a TimezonePickerFragment. That picker's callback replaces the shared timezone map.
 * The confirm menu item turns the selection into display text and a response map, passes both to
 * the ResultCallback, and closes the dialog with a back press.
 */
package app.chat4;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ResultCallback;
import app.chat.DrawableIds;
import app.chat.LayoutIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.SlotAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.StyledTypefaceSpan;
import app.dialcode.TimeZoneUtils;
import json.JsonParser;
import app.model.ChatMessage2;
import app.model.LabeledList;
import app.common.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SlotPickerFragment extends DialogFragment {
	
	/**
	 * Holds the user's selection as "<date> <slot>", which the confirm handler reads.
	 */
	private SlotAdapter adapter;
	private RelativeLayout timezoneRow;
	TextView timezoneLabel;
	TextView timezoneValue;
	private ResultCallback callback;
	/**
	 * Zone info map whose "gmt", "name" and "tz_name" keys are read here; it starts as the local
	 * zone and is replaced by the picker callback.
	 */
	private Map<String, Object> timezone;
	private RecyclerView slotList;
	private ChatMessage2.InputCard request;
	private String slot;
	/**
	 * For "timeslots" cards this is set to today's date when the list is built; for other types it
	 * comes from the selection at confirm time.
	 */
	private String date;
	private Toolbar toolbar;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The layout supplies its own toolbar, so the dialog's title bar is dropped.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		Bundle data = getArguments();
		
		// Without arguments no adapter is attached and the time zone row keeps its layout
		// visibility.
		if (data != null) {
			
			@SuppressWarnings("unchecked")
			final Hashtable<String, Object> meta = (Hashtable<String, Object>)JsonParser.parse(data.getString("data"));
			final ChatMessage2 message = new ChatMessage2(meta);
			
			request = message.getInputCard();
			
			String caption = request.getLabel();
			
			if (caption == null){
				
				// Falls back to the default picker title when the card has no label.
				toolbar.setTitle(StringRes.slotPickerTitle);
			}
			else toolbar.setTitle(caption);
			
			// Sets the title font through the toolbar's first child, which must be the title
			// TextView.
			TextView textView = (TextView)toolbar.getChildAt(0);
			
			textView.setTypeface(AppUtils.getRegularTypeface());
			ArrayList<LabeledList> list = new ArrayList<LabeledList>();
			
			// A "timeslots" card yields a single list, labelled with today's date in dd/MM/yyyy
			// form, that holds all of the card's slots.
			if (request.getType().equalsIgnoreCase("timeslots")) {
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
				date = sdf.format(new Date());
				LabeledList labeledList = new LabeledList(date, request.getSlots());
				list.add(labeledList);
			}
			else {
				
				// Any other type yields one list per date key, in the map's iteration order; each
				// value is cast to a list of slot strings.
				Set<Object> dates = request.getSlotsMap().keySet();
				for(Object key: dates) {
					
					LabeledList labeledList = new LabeledList(String.valueOf(key), (ArrayList<String>)request.getSlotsMap().get(key));
					list.add(labeledList);
				}
			}
			
			adapter = new SlotAdapter(list);
			
			slotList.setLayoutManager(new LinearLayoutManager(getContext()));
			slotList.setAdapter(adapter);
			
			if (request.isTz()) {
				
				timezoneRow.setVisibility(View.VISIBLE);
				timezoneLabel.setText(StringRes.timezone);
				
				timezone = TimeZoneUtils.getLocalZoneInfo();
				timezoneValue.setText(ChatUtils.asString(timezone.get("gmt")) + " " + ChatUtils.asString(timezone.get("name")));
				timezoneRow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							 // The picker is added over android.R.id.content and put on the back
							 // stack, so a back press removes it.
							 FragmentManager fm = getActivity().getSupportFragmentManager();
							 TimezonePickerFragment newFragment = new TimezonePickerFragment();
							 newFragment.setCallback(new app.callback.TimezoneCallback() {
									
									@Override
									public void onTimezoneSelected(Map<String, Object> timezone) {
										
										SlotPickerFragment.this.timezone = timezone;
										timezoneValue.setText(ChatUtils.asString(timezone.get("gmt")) + " " + ChatUtils.asString(timezone.get("name")));
									}
								});
							 
							 fm.beginTransaction().add(android.R.id.content, newFragment).addToBackStack(null).commit();
							 // The time zone picker takes over the action bar; it comes back to this
							 // toolbar (and its confirm item) once that picker is gone.
							 fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
								
								@Override
								public void onBackStackChanged() {
									
									// Each click registers its own listener, which removes itself
									// once its picker has left, so listeners do not pile up.
									if (!newFragment.isAdded() && getActivity() != null) {
										
										fm.removeOnBackStackChangedListener(this);
										((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
										getActivity().invalidateOptionsMenu();
									}
								}
							});
						}
					});
			}
			else timezoneRow.setVisibility(View.GONE);
		}
	}
	
	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Clears items inflated by others so the menu holds only this fragment's confirm item.
		menu.clear();
		
		getActivity().getMenuInflater().inflate(LayoutIds.slotPickerMenu, menu);
		
		Typeface typeface = AppUtils.getRegularTypeface();
		StyledTypefaceSpan typefaceSpan = new StyledTypefaceSpan(typeface);
		
		if (getContext() != null) {
			
			SpannableString title = new SpannableString(getContext().getString(StringRes.confirm));
			title.setSpan(typefaceSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// Item 0 must be the confirm item for its title to get the font.
			menu.getItem(0).setTitle(title);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(LayoutRes.fragmentSlotPicker, container, false);
		
		// Must be assigned here because onActivityCreated, which runs later, sets the title on it.
		toolbar = view.findViewById(ViewIds.toolbar);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
			toolbar.setElevation(AppUtils.dpToPx(7.0F));
		}
		
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		
		if (actionBar != null){
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			
			// A LIGHT theme gets the light home indicator; every other theme name gets the dark
			// one.
			if ("LIGHT".equalsIgnoreCase(ColorUtils.getThemeName(toolbar.getContext()))) {
				
				actionBar.setHomeAsUpIndicator(DrawableIds.homeIndicatorLightTheme);
			}
			else {
				
				actionBar.setHomeAsUpIndicator(DrawableIds.homeIndicatorDarkTheme);
			}
		}
		
		timezoneRow = view.findViewById(ViewIds.timezoneRow);
		timezoneLabel = view.findViewById(ViewIds.titleText);
		timezoneLabel.setTypeface(AppUtils.getRegularTypeface());
		timezoneValue = view.findViewById(ViewIds.valueText);
		timezoneValue.setTypeface(AppUtils.getRegularTypeface());
		
		slotList = view.findViewById(ViewIds.slotList);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == ViewIds.actionConfirm) {
			
			// Submit only once a date and slot are known or the adapter has a selection
			if (date != null && slot != null || adapter != null && adapter.getSelectedSlot().length() > 0){
				
				// The response holds "type" and a JSON "value" that contains "slot" and, for time
				// zone cards, "tz".
				Hashtable<String, Object> response = new Hashtable<String, Object>();
				response.put("type", request.getType());
				Hashtable<String, Object> data = new Hashtable<String, Object>();
				
				if (request.isTz()) {
					
					data.put("tz", ChatUtils.asString(timezone.get("gmt")));
				}
				
				if (adapter != null && adapter.getSelectedSlot().length() > 0) {
					
					// For a selection "<date> <slot>", index 0 is the date and index 1 is the
					// whole slot, spaces included (e.g. "10:00 AM").
					String parts[] = adapter.getSelectedSlot().split(" ", 2);
					// For "timeslots" the date stays as today's and only the slot is taken;
					// parts[1] exists only if the selection contains a space.
					if (request.getType().equalsIgnoreCase("timeslots")) {
						
						slot = parts[1];
					}
					else {
						
						date = parts[0];
						slot = parts[1];
					}
				}
				
				String text = null;
				
				// e.g. the selection "Mon 10:00 am" on a date card gives the data slot "Mon 10:00
				// am" and the text "Mon 10:00 AM".
				if (request.getType().equalsIgnoreCase("timeslots")) {
					
					data.put("slot", slot);
					text = slot.toUpperCase();
				}
				else {
					
					data.put("slot", date + " " + slot);
					text = date + " " + slot.toUpperCase();
				}
				
				response.put("value", JsonParser.toJson(data));
				
				if (request.isTz()) {
					
					// The zone's "tz_name" is appended for display only, e.g. "10:00 AM, "
					// followed by that name.
					text += ", " + ChatUtils.asString(timezone.get("tz_name"));
				}
				
				// setCallback must have been called before the user confirms; the back press then
				// closes the dialog.
				callback.onResult(text, response);
				getActivity().onBackPressed();
				return true;
			}
		}
		else if (item.getItemId() == android.R.id.home) {
			
			// The up arrow closes the dialog without reporting a result.
			getActivity().onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}

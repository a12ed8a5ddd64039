/*
 * Renders a card message as a swipeable image carousel, some text lines and a list of action
 * buttons, and tracks the result of client actions the user taps. bind clears both lists, then
 * builds a CarouselAdapter over the card's elements and a ClientActionAdapter over its actions,
 * after dropping client actions whose names are not registered. Action state lives in ActionCache
 * as a list of tables, each mapping a message id to a Message2 matched by client action name,
 * label and name. A tap stores a pending entry and calls the registered handler; its callbacks or
 * an expiring ActionTimer rewrite that entry, and each row rebind reads it back.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.commons.PagerScrollingIndicator;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import java.util.ArrayList;
import java.util.Hashtable;

import app.cache.ActionCache;
import app.cache.ActionTimer;
import app.chat.ActionData;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.LayoutRes;
import app.chat.Message2;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.image.ImageLoader;
import app.listeners.ItemClickListener2;
import app.model.ChatMessage2;
import app.model.ChatMessage2.DisplayCard;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.util.Clock;

public class ActionCardHolder2 extends MessageViewHolder
{
	private LinearLayout headerLayout, cardFooterLayout, contentLayout, bodyLayout;
	private RecyclerView imageList, actionList;
	private LinearLayoutManager imageLayoutManager, actionLayoutManager;
	private TextView titleView, messageView, subtitleView;
	private CarouselAdapter carouselAdapter;
	/**
	 * Shared with the click callbacks and onFinish, which refresh it; bind replaces it only when
	 * the card still has actions after filtering.
	 */
	ClientActionAdapter actionAdapter;
	private ItemClickListener2 actionListener;
	/**
	 * Carousel page whose element id is sent as the record id of an action; reset to 0 on each
	 * bind and updated when carousel scrolling comes to rest.
	 */
	int currentImageIndex = 0;
	private FrameLayout progressFrame;

	/**
	 * Holds the action cards.
	 */

	public ActionCardHolder2(View itemView, boolean isSender, ItemClickListener2 listener)
	{
		super(itemView, isSender);

		this.actionListener = listener;
		contentLayout = itemView.findViewById(ViewIds.actionCard2Content);

		contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
		headerLayout = itemView.findViewById(ViewIds.actionCard2Header);

		// Header, footer and body each get a rectangle background built from a theme color
		// attribute, so the card follows the current theme.
		headerLayout.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(headerLayout.getContext(), AttrIds.actionCard2CardBackground), AppUtils.dpToPx(12), 0, 0));
		cardFooterLayout = itemView.findViewById(ViewIds.actionCard2Footer);

		cardFooterLayout.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(cardFooterLayout.getContext(), AttrIds.actionCard2CardBackground), AppUtils.dpToPx(12), 0, 0));
		// These params, bubble width plus 20dp, replace the ones set just above and are the ones
		// that stay on the content layout.
		contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth() + AppUtils.dpToPx(20), RelativeLayout.LayoutParams.WRAP_CONTENT));
		progressFrame = itemView.findViewById(ViewIds.actionCard2ProgressLayout);

		bodyLayout = itemView.findViewById(ViewIds.actionCard2Body);

		bodyLayout.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(bodyLayout.getContext(), AttrIds.actionCard2BodyBackground), AppUtils.dpToPx(12), 0, 0));
		imageList = itemView.findViewById(ViewIds.actionCard2Carousel);
		// Horizontal and not reversed; it is set on the carousel only in bind, and only when the
		// card has elements.
		imageLayoutManager = new LinearLayoutManager(imageList.getContext(), RecyclerView.HORIZONTAL, false);
		// Snap helper for the image carousel.
		new PagerSnapHelper().attachToRecyclerView(imageList);

		titleView = itemView.findViewById(ViewIds.actionCard2TitleText);
		titleView.setTypeface(AppUtils.getBoldTypeface());
		enableLinkMovement(titleView);
		messageView = itemView.findViewById(ViewIds.actionCard2MessageText);
		messageView.setTypeface(AppUtils.getRegularTypeface());
		subtitleView = itemView.findViewById(ViewIds.actionCard2SubtitleText);
		subtitleView.setTypeface(AppUtils.getBoldTypeface());
		actionList = itemView.findViewById(ViewIds.actionCard2ActionList);

		// SRC_ATOP tints the list's existing background drawable with the theme color and keeps
		// that drawable's shape.
		actionList.getBackground().setColorFilter(ColorUtils.getColor(actionList.getContext(), AttrIds.actionCard2ListBackground), PorterDuff.Mode.SRC_ATOP);
		actionLayoutManager = new LinearLayoutManager(actionList.getContext());
		enableLinkMovement(titleView);
		enableLinkMovement(subtitleView);
	}

	@Override
	public void bind(ChatSession session, StoredMessage message, boolean isLatest)
	{
		// The base bind runs first, so the common message state is set before the card parts are
		// filled.
		super.bind(session, message, isLatest);

		// The title view shows the message text itself; the card's own title goes to messageView
		// further down.
		ConversationAdapter.bindLinkifiedText(titleView, message.getText(), isSender);

		ChatMessage2 meta = message.getMsgMeta();
		// Clearing both adapters and the page index keeps a recycled holder from showing the
		// previous message's pages or buttons; if meta is null, the method returns and the lists
		// stay empty.
		imageList.setAdapter(null);
		actionList.setAdapter(null);
		currentImageIndex = 0;

		if (meta == null)
		{
			return;
		}

		//Bind the carousal data.
		if (meta.getDisplayCard() != null)
		{
			ArrayList elements = meta.getDisplayCard().getElements();

			if (elements != null && elements.size() > 0)
			{
				imageList.setLayoutManager(imageLayoutManager);
				carouselAdapter = new CarouselAdapter(meta.getDisplayCard(), message);
				imageList.setAdapter(carouselAdapter);
				// The page indicator is attached to the carousel on each bind that has pages, so
				// it tracks the adapter set just above.
				PagerScrollingIndicator carouselIndicator = itemView.findViewById(ViewIds.actionCard2Indicator);
				carouselIndicator.attachToRecyclerView(imageList);
			}

			String title = meta.getDisplayCard().getTitle();
			messageView.setText(title);
			String subtitle = meta.getDisplayCard().getSubtitle();
			// The subtitle is linkified as if sent by this side, whichever side the message came
			// from.
			ConversationAdapter.bindLinkifiedText(subtitleView, subtitle, true);
			ArrayList actions = meta.getDisplayCard().getActions();

			if (actions != null)
			{
				// Unregistered client actions are removed in place from the card's own list, so
				// later binds see it already filtered; i-- makes the element that shifts into slot
				// i get checked. Example: [url, unregistered, X] removes slot 1, i returns to 0
				// then 1, and X is checked.
				for (int i = 0; i < actions.size(); i++)
				{
					Hashtable actionItem = (Hashtable) actions.get(i);

					if (actionItem != null)
					{
						String actionType = ChatUtils.asString(actionItem.get("type"));

						if ("client_action".equalsIgnoreCase(actionType))
						{
							String actionName = ChatUtils.asString(actionItem.get("clientaction_name"));

							if (!ChatSdk.ActionRegistry.getActionNames().contains(actionName))
							{
								actions.remove(i);
								i--;
							}
						}
					}
				}

				// If every action was filtered out, the action list keeps the null adapter set
				// earlier and shows no buttons.
				if (actions.size() > 0)
				{
					actionList.setLayoutManager(actionLayoutManager);
					actionAdapter = new ClientActionAdapter(actions, meta.getDisplayCard(), message);
					actionList.setAdapter(actionAdapter);
				}
			}
		}
	}

	/**
	 * One page per card element; it keeps the message so an image click can report which message
	 * was tapped.
	 */
	public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder>
	{
		private ArrayList items;
		private StoredMessage message;
		private DisplayCard card;

		CarouselAdapter(DisplayCard displayCard, StoredMessage storedMessage)
		{
			card = displayCard;
			items = displayCard.getElements();
			message = storedMessage;
		}

		@NonNull
		@Override
		public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			return new CarouselViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_action_card2_page, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull CarouselViewHolder holder, int position)
		{
			try
			{
				// The position is read from the holder itself, and any exception while binding the
				// page is logged, not thrown.
				int pos = holder.getAdapterPosition();
				Hashtable element = (Hashtable) items.get(pos);
				String url = (String) element.get("image");
				holder.imageView.setVisibility(View.VISIBLE);

				// With no image URL the image view is still made visible, but this bind loads
				// nothing into it.
				if (null != url)
				{
					ImageLoader.load(holder.imageView, url);
				}

				// Add Scroll Listener.
				imageList.addOnScrollListener(new RecyclerView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
					{
						super.onScrollStateChanged(recyclerView, newState);

						if (newState == RecyclerView.SCROLL_STATE_IDLE)
						{
							currentImageIndex = ((LinearLayoutManager) imageList.getLayoutManager()).findFirstVisibleItemPosition();
						}
					}
				});
			}
			catch (Exception e)
			{
				ChatUtils.logException(e);
			}
			// Attached outside the try, so taps work even if loading failed; it reports the
			// position at tap time, not at bind time.
			holder.imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					actionListener.onBotCardImageClick(message, holder.getAdapterPosition());
				}
			});
		}

		@Override
		public int getItemCount()
		{
			// A card with no element list shows no pages.
			return items == null ? 0 : items.size();
		}

		class CarouselViewHolder extends RecyclerView.ViewHolder
		{
			private ImageView imageView;
			private ProgressBar loader;
			private LinearLayout container;
			private CardView card;

			CarouselViewHolder(View itemView)
			{
				super(itemView);
				container = itemView.findViewById(ViewIds.actionCard2PageLayout);
				container.setBackgroundColor(ColorUtils.getColor(container.getContext(), AttrIds.actionCard2PageBackground));
				card = itemView.findViewById(ViewIds.actionCard2PageCard);

				card.getBackground().setColorFilter(ColorUtils.getColor(card.getContext(), AttrIds.actionCard2CardBackground), PorterDuff.Mode.SRC_ATOP);
				loader = itemView.findViewById(ViewIds.actionCard2PageProgress);
				imageView = itemView.findViewById(ViewIds.actionCard2PageImage);
			}
		}
	}

	/*
	 * Adapter which binds the client action data.
	 */
	public class ClientActionAdapter extends RecyclerView.Adapter<ClientActionAdapter.ActionViewHolder> implements LoaderTimerListener
	{
		/**
		 * Holds the filtered list from bind; countdown is the timer most recently started by a row
		 * bind.
		 */
		private ArrayList actions;
		private ActionTimer countdown;
		DisplayCard card;
		StoredMessage message;

		ClientActionAdapter(ArrayList actions, DisplayCard card, StoredMessage message)
		{
			this.actions = actions;
			this.card = card;
			this.message = message;
		}

		@NonNull
		@Override
		public ClientActionAdapter.ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_action_card2_row, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull ClientActionAdapter.ActionViewHolder holder, int position)
		{
			try
			{
				Hashtable actionData = (Hashtable) actions.get(position);
				final String label = (String) actionData.get("label");
				final String name = (String) actionData.get("name");
				final String type = (String) actionData.get("type");
				final StoredMessage message = this.message;
				// The record id comes from the element on the current carousel page, so it follows
				// the page that was showing when the row was bound.
				Hashtable element = (Hashtable) this.card.getElements().get(currentImageIndex);
				final String recordId = (String) element.get("id");

				// A recycled row is reset to the plain label in the theme color with the loader
				// hidden; cached state below can override this.
				holder.labelView.setText(label);
				holder.labelView.setVisibility(View.VISIBLE);
				holder.labelView.setTextColor(ColorUtils.getColor(holder.labelView.getContext(), AttrIds.actionCard2ActionTextColor));
				holder.loader.setVisibility(View.GONE);

				// A row with no type throws here; the catch below logs it and the row keeps the
				// defaults already set.
				if (type.equalsIgnoreCase("url"))
				{
					final String link = (String) actionData.get("link");

					holder.buttonContainer.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ChatUtils.openUrl(link);
						}
					});
				}
				else if (type.equalsIgnoreCase("client_action"))
				{
					final String actionName = (String) actionData.get("clientaction_name");

					// Cached entries are searched for one stored under this message id with the
					// same client action name, label and name as this row.
					ArrayList<Hashtable> list = ActionCache.getActions();

					if (list != null && list.size() > 0)
					{
						boolean exists = false;

						for (int i = 0; i < list.size(); i++)
						{
							Hashtable cachedEntry = list.get(i);

							if (cachedEntry != null)
							{
								Message2 action = (Message2) cachedEntry.get(message.getMsgId());

								if (action != null && action.clientActionName.equals(actionName) && action.actionLabel.equals(label) && action.actionName.equals(name))
								{
									this.countdown = action.timer;

									//Only if timer is not finished.
									long startTime = action.timestamp;
									// A nonzero timestamp marks a tap still waiting for a result;
									// when time is left, any old timer is cancelled and a new one
									// is started for the rest.
									if (startTime != 0)
									{
										int remaining = remainingSeconds(startTime);

										if (remaining != 0)
										{
											exists = true;

											if (this.countdown != null)
											{
												this.countdown.cancel();
											}

											// Example: 18 seconds left gives an 18000 ms timer
											// ticking every 1000 ms; it is stored on the cached
											// action so saveActionEntry can cancel it later.
											this.countdown = new ActionTimer(remaining * 1000, 1000, action);
											this.countdown.setListener(this);
											this.countdown.start();
											action.timer = this.countdown;
										}
									}

									String status = action.status;

									// A status means a result arrived: the label shows the status
									// text, green for success, red for failure or timeout.
									if (status != null)
									{
										holder.labelView.setVisibility(View.VISIBLE);

										if (action.statusText != null)
										{
											// The stored text "Timeout" is shown as the localized
											// timeout string; any other text is shown as stored.
											if (action.statusText.equalsIgnoreCase("Timeout"))
											{
												holder.labelView.setText(holder.labelView.getContext().getResources().getString(StringRes.action_card_timeout));
											}
											else
											{
												holder.labelView.setText(action.statusText);
											}

											if (action.status.equalsIgnoreCase("success"))
											{
												holder.labelView.setTextColor(Color.GREEN);
											}
											else if (action.status.equalsIgnoreCase("failure") || action.status.equalsIgnoreCase("timeout"))
											{
												holder.labelView.setTextColor(Color.RED);
											}
										}

										// With hide set, saveActionEntry only removes the matching
										// cached entry, so the result is shown on this bind and
										// the next bind shows the plain label again.
										Message2 replacement = new Message2(message.getMsgId(), recordId, name, label, actionName, false, null, null, 0, exists ? this.countdown : null);
										Hashtable<String, Message2> entry = new Hashtable();
										entry.put(message.getMsgId(), replacement);
										this.saveActionEntry(entry, message, name, label, actionName, true);
										break;
									}

									// A matching entry with no status is still pending, so the row
									// shows the loader in place of its label.
									holder.loader.setVisibility(View.VISIBLE);
									holder.labelView.setVisibility(View.GONE);
									break;
								}
								else
								{
									holder.loader.setVisibility(View.GONE);
								}
							}
						}
					}

					// Each client action row gets a click listener, whatever the cache holds.
					holder.buttonContainer.setOnClickListener(new ActionClickListener(this, message, actionName, label, name));
				}

				// The last row hides its divider, so no line shows below the final button.
				if (position == getItemCount() - 1)
				{
					holder.divider.setVisibility(View.GONE);
				}
				else
				{
					holder.divider.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				ChatUtils.logException(e);
			}
		}

		@Override
		public int getItemCount()
		{
			return actions == null ? 0 : actions.size();
		}

		/**
		 * Bind buttons with actions.
		 */
		class ActionClickListener implements View.OnClickListener
		{
			/**
			 * Carries the row's identity, captured at bind time, so the click checks and stores
			 * the same action the row shows.
			 */
			final ClientActionAdapter adapter;
			final StoredMessage message;
			final String actionName;
			final String label;
			final String name;

			ActionClickListener(ClientActionAdapter adapter, StoredMessage message, String actionName, String label, String name)
			{
				this.adapter = adapter;
				this.message = message;
				this.actionName = actionName;
				this.label = label;
				this.name = name;
			}

			@Override
			public void onClick(View v)
			{
				// A tap does nothing while any cached entry matches this action, pending or
				// finished, which blocks repeated taps.
				boolean shouldProceed = true;
				ArrayList<Hashtable> list = ActionCache.getActions();

				if (list != null && list.size() > 0)
				{
					for (int i = 0; i < list.size(); i++)
					{
						Hashtable cachedEntry = list.get(i);

						if (cachedEntry != null)
						{
							Message2 action = (Message2) cachedEntry.get(message.getMsgId());

							if (action != null && action.clientActionName.equals(actionName) && action.actionLabel.equals(label) && action.actionName.equals(name))
							{
								shouldProceed = false;
								break;
							}
						}
					}
				}
				if (shouldProceed)
				{
					// Is Action Handler Set?
					if (ChatSdk.ActionRegistry.getActionHandler() != null)
					{
						// Taps are recorded only when an action handler is registered, with the
						// record id of the carousel page showing at tap time.
						Hashtable element = (Hashtable) this.adapter.card.getElements().get(currentImageIndex);
						final String recordId = (String) element.get("id");
						// Stored as pending with the current time, so a rebind before the result
						// arrives shows the loader and starts the countdown.
						Message2 action = new Message2(this.adapter.message.getMsgId(), recordId, this.name, this.label, this.actionName, true, null, null, Clock.now(), null);
						if (list == null)
						{
							list = new ArrayList();
						}

						Hashtable<String, Message2> entry = new Hashtable<>();
						entry.put(this.adapter.message.getMsgId(), action);
						// The pending entry is appended and saved before the handler is called, so
						// the cache already holds it when a result callback arrives.
						list.add(entry);
						ActionCache.saveActions(list);

						final ActionData data = new ActionData(recordId, this.name, this.label, this.actionName);

						try
						{
							// Each callback stores failure or success, with or without text, as
							// the entry's final state and then refreshes the rows.
							ChatSdk.ActionRegistry.getActionHandler().handleCustomAction(data, new SalesIQCustomActionListener()
							{
								@Override
								public void onFailure()
								{
									adapter.recordActionResult(message, data, "failure", null);
									actionAdapter.notifyDataSetChanged();
								}

								@Override
								public void onFailure(String errorMessage)
								{
									adapter.recordActionResult(message, data, "failure", errorMessage);
									actionAdapter.notifyDataSetChanged();
								}

								@Override
								public void onSuccess()
								{
									adapter.recordActionResult(message, data, "success", null);
									actionAdapter.notifyDataSetChanged();
								}

								@Override
								public void onSuccess(String successMessage)
								{
									adapter.recordActionResult(message, data, "success", successMessage);
									actionAdapter.notifyDataSetChanged();
								}
							});

							// Refreshing right after the call shows the loader for the new pending
							// entry.
							actionAdapter.notifyDataSetChanged();
						}
						catch (Exception e)
						{
							ChatUtils.logException(e);
						}
					}
				}
			}
		}

		/**
		 * Record an action's outcome and persist it to cache.
		 */
		final void recordActionResult(StoredMessage message, ActionData data, String status, String messageText)
		{
			// The result is not pending and has timestamp 0, so rebinding shows the status text
			// and starts no timer.
			Message2 action = new Message2(message.getMsgId(), data.id, data.name, data.label, data.clientActionName, false, status, messageText, 0, null);
			Hashtable<String, Message2> entry = new Hashtable();
			entry.put(message.getMsgId(), action);
			// With hide false, the matching entry is replaced by this result; if none matches, the
			// cache is left as it was.
			saveActionEntry(entry, message, data.name, data.label, data.clientActionName, false);
			actionAdapter.notifyDataSetChanged();
		}

		/*
		 * Update local cache for a particular action item.
		 */
		private void updateStoredAction(Hashtable<String, Message2> entry, Message2 action)
		{
			// The matched entry is removed and the new one appended, so it moves to the end; with
			// no match the list is saved unchanged.
			ArrayList<Hashtable> list = ActionCache.getActions();

			if (list != null)
			{
				for (int i = 0; i < list.size(); i++)
				{
					Hashtable cachedEntry = list.get(i);

					if (cachedEntry != null)
					{
						Message2 cachedAction = (Message2) cachedEntry.get(action.messageId);

						if (cachedAction != null && cachedAction.clientActionName.equals(action.clientActionName) && cachedAction.actionLabel.equals(action.actionLabel) && cachedAction.actionName.equals(action.actionName))
						{
							list.remove(i);
							list.add(entry);
							break;
						}
					}
				}
			}
			ActionCache.saveActions(list);
		}

		private void saveActionEntry(Hashtable<String, Message2> entry, StoredMessage message, String name, String label, String actionName, boolean hide)
		{
			// Only the first match is handled; its timer is cancelled so it cannot run onFinish
			// after the entry has been replaced or removed.
			ArrayList<Hashtable> list = ActionCache.getActions();

			for (int i = 0; i < list.size(); i++)
			{
				Hashtable cachedEntry = list.get(i);

				if (cachedEntry != null)
				{
					Message2 action = (Message2) cachedEntry.get(message.getMsgId());

					if (action != null && action.clientActionName.equals(actionName) && action.actionLabel.equals(label) && action.actionName.equals(name))
					{
						if (action.timer != null) action.timer.cancel();
						list.remove(i);

						if (!hide)
						{
							list.add(entry);
						}

						ActionCache.saveActions(list);
						return;
					}
				}
			}
		}

		@Override
		public void onTick(int secondsLeft)
		{

		}

		@Override
		public void onFinish(Message2 action)
		{
			// A timer that runs out marks its action as a timed-out result with timestamp 0, so
			// the next bind shows the red timeout text and no new timer.
			action.pending = false;
			action.status = "timeout";
			action.statusText = "Timeout";
			action.timestamp = 0;
			Hashtable<String, Message2> entry = new Hashtable<>();
			entry.put(action.messageId, action);
			updateStoredAction(entry, action);
			actionAdapter.notifyDataSetChanged();
		}

		public int remainingSeconds(long startTime)
		{
			int remaining = 0;
			// The cast binds to the long before the division: the default 30000 ms gives a 30
			// second timeout.
			int timeout = (int) AppUtils.getPreferences().getLong("timeout", 30000) / 1000;

			if (startTime > 0)
			{
				// Example: a tap 12 seconds ago gives 30 - 12 = 18; a start time of 0 or less
				// gives 0.
				remaining = timeout - (int) ((Clock.now() - startTime) / 1000);
			}
			return remaining;
		}

		class ActionViewHolder extends RecyclerView.ViewHolder
		{
			private LinearLayout buttonContainer;
			private TextView labelView;
			private View divider;
			private ProgressBar loader;

			ActionViewHolder(@NonNull View itemView)
			{
				super(itemView);

				buttonContainer = itemView.findViewById(ViewIds.actionCard2RowLayout);
				labelView = itemView.findViewById(ViewIds.actionCard2RowLabel);
				labelView.setTypeface(AppUtils.getRegularTypeface());
				divider = itemView.findViewById(ViewIds.actionCard2RowDivider);
				loader = itemView.findViewById(ViewIds.actionCard2RowProgress);
			}
		}
	}
}

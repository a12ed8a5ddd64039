/*
 * Renders a chat message that carries a sideways carousel of cards, each with an optional image, a
 * title, a linkified subtitle and a vertical list of action buttons. bind finds the largest number
 * of displayable actions over all cards and hands the elements to a CardsAdapter. Each card bind
 * creates a ButtonsAdapter whose row count is that maximum, so the button lists line up across
 * cards. URL buttons open a link, and client-action buttons go through the registered action
 * handler. Their state lives in the shared ActionCache list of single-entry tables keyed by
 * message id: a click appends a pending entry, the handler's callbacks or an ActionTimer replace
 * it with a result, and the next bind shows that result once and drops the entry.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import java.util.ArrayList;
import java.util.Hashtable;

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
import app.dialcode.LinkUtils;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.listeners.ItemClickListener2;
import app.cache.ActionCache;
import app.cache.ActionTimer;
import app.common.AppUtils;
import app.util.Clock;
import app.image.ImageLoader;

/**
 * Extends MessageViewHolder; its bind runs first, and its getBubbleWidth sets the widths of the
 * label and of each card.
 */
public class ActionCardHolder extends MessageViewHolder {
	private final LinearLayout container;
	private final LinearLayout bodyLayout;
	private final LinearLayout labelLayout;
	private final TextView messageView;
	private final RecyclerView cardsList;
	private final LinearLayout cardsWrapper;

	private final ItemClickListener2 actionListener;
	private LinearLayoutManager actionsLayoutManager;

	/**
	 * Reassigned each time a card with actions is bound, so it points at the ButtonsAdapter of the
	 * most recently bound card; result callbacks and saveActionResult refresh through it.
	 */
	ButtonsAdapter buttonsAdapter;
	/**
	 * Set in bind; click handling and onFinish refresh every card through it so that the button
	 * rows rebind against the current cache.
	 */
	CardsAdapter cardsAdapter;
	private LinearLayoutManager cardsLayoutManager;
	/**
	 * Shared by every ButtonsAdapter of this holder as their row count, and recomputed on each
	 * bind.
	 */
	private int maxActionCount = 0;


	public ActionCardHolder(View itemView, boolean isSender, ItemClickListener2 actionListener) {
		super(itemView, isSender);
		this.actionListener = actionListener;
		container = itemView.findViewById(ViewIds.actionCardContainer);
		container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Rounded rectangle with a 12dp corner radius, filled with the theme's card background
		// color.
		container.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(container.getContext(), AttrIds.cardBackgroundColor), AppUtils.dpToPx(12), 0, 0));

		bodyLayout = itemView.findViewById(ViewIds.actionCardBody);
		bodyLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		labelLayout = itemView.findViewById(ViewIds.actionCardLabelLayout);
		// The label block is exactly one bubble wide, while the cards below are each 30dp wider.
		labelLayout.setLayoutParams(new LinearLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
		labelLayout.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(labelLayout.getContext(), AttrIds.cardBackgroundColor), AppUtils.dpToPx(12), 0, 0));

		messageView = itemView.findViewById(ViewIds.actionCardMessage);
		messageView.setTypeface(AppUtils.getRegularTypeface());
		enableLinkMovement(messageView);

		cardsWrapper = itemView.findViewById(ViewIds.actionCardListWrapper);
		LinearLayout.LayoutParams cardsWrapperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 4dp above and 16dp below the card carousel.
		cardsWrapperParams.setMargins(0, AppUtils.dpToPx(4), 0, AppUtils.dpToPx(16));
		cardsWrapper.setLayoutParams(cardsWrapperParams);

		cardsList = itemView.findViewById(ViewIds.actionCardList);
		// Horizontal and not reversed, so the cards scroll sideways in element order.
		cardsLayoutManager = new LinearLayoutManager(cardsList.getContext(), LinearLayoutManager.HORIZONTAL, false);
		cardsList.setLayoutManager(cardsLayoutManager);
	}

	@Override
	public void bind(ChatSession chat, final StoredMessage item, boolean isLatest) {

		super.bind(chat, item, isLatest);

		ConversationAdapter.bindLinkifiedText(messageView, item.getText(), isSender);
		// The holder is recycled, so the count and adapter from a previous message are cleared
		// before the new message is measured.
		maxActionCount = 0;
		cardsList.setAdapter(null);

		ChatMessage2 chatMessage = item.getMsgMeta();
		if (chatMessage != null && chatMessage.getDisplayCard() != null) {
			ArrayList cards = chatMessage.getDisplayCard().getElements();
			if (cards != null && cards.size() > 0) {
				// Count the largest number of displayable actions over all cards
				for (int i = 0; i < cards.size(); i++) {
					Hashtable card = (Hashtable) cards.get(i);
					ArrayList actionList = (ArrayList) card.get("actions");
					if (actionList != null) {
						int actionCount = 0;
						for (int j = 0;j < actionList.size(); j++) {
							Hashtable action = (Hashtable) actionList.get(j);
							// Only client actions are filtered. A card with one url action, one
							// registered client action and one unregistered client action counts
							// 2.
							if ("client_action".equalsIgnoreCase(ChatUtils.asString(action.get("type")))) {
								String name = ChatUtils.asString(action.get("clientaction_name"));
								if (!ChatSdk.ActionRegistry.getActionNames().contains(name)) {
									continue;
								}
							}
							actionCount++;
						}

						if (maxActionCount < actionCount) {
							maxActionCount = actionCount;
						}

					}
				}
				// Each pass installs a new CardsAdapter over the same element list; the one from
				// the last pass stays attached.
				for (int i = 0; i < cards.size(); i++) {
					cardsAdapter = new CardsAdapter(chatMessage.getDisplayCard().getElements(), item);
					cardsList.setAdapter(cardsAdapter);
					cardsAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class ButtonsAdapter extends RecyclerView.Adapter<ButtonsAdapter.ButtonViewHolder> implements LoaderTimerListener {

		private ArrayList actions;
		private String cardId;
		StoredMessage messageItem;
		private ActionTimer timer;


		ButtonsAdapter(String id, ArrayList actions, StoredMessage item) {
			cardId = id;
			this.actions = actions;
			messageItem = item;
		}

		class ActionClickListener implements View.OnClickListener {
			final StoredMessage messageItem;
			final String cardId;
			final String clientActionName;
			final String label;
			final String name;

			ActionClickListener(StoredMessage messageItem, String cardId, String clientActionName, String label, String name){
				this.messageItem = messageItem;
				this.cardId = cardId;
				this.clientActionName = clientActionName;
				this.label = label;
				this.name = name;
			}
			@Override
			public void onClick(View v) {
				// Entries from every message share this one list, so the lookup below matches on
				// the message id and all four action fields.
				ArrayList<Hashtable> cache = ActionCache.getActions();
				boolean actionWaiting = false;
				if(cache != null && cache.size() > 0 ){
					for(int i = 0; i < cache.size(); i++){
						Hashtable cachedEntry = cache.get(i);
						if(cachedEntry != null){
							Message2 cachedAction = (Message2) cachedEntry.get(messageItem.getMsgId());
							// A click counts as already pending when an entry under this message
							// id has the same card id (actionId), client action name (clientActionName),
							// label (actionLabel) and action name (actionName). Repeat taps while the first one
							// is waiting do nothing.
							if(cachedAction != null && cachedAction.actionId.equals(cardId) && cachedAction.clientActionName.equals(clientActionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)){
								actionWaiting = true;
								break;
							}
						}
					}
				}
				// Only start the action when it is not already pending
				if(!actionWaiting){
					// When no handler is registered, a click neither caches an entry nor calls
					// anything.
					if(ChatSdk.ActionRegistry.getActionHandler() != null) {
						// pending true, no status and a timestamp of now. On the next bind the
						// button shows a spinner, and remainingSeconds counts the timeout from
						// this moment.
						Message2 pendingAction = new Message2(ButtonsAdapter.this.messageItem.getMsgId(), cardId, name, label, clientActionName, true, null, null, Clock.now(), null);
						if(cache == null){
							cache = new ArrayList<>();
						}
						Hashtable entry = new Hashtable();
						entry.put(ButtonsAdapter.this.messageItem.getMsgId(), pendingAction);
						cache.add(entry);
						// The entry is saved before the handler runs, so a callback that arrives
						// at once can find it and replace it.
						ActionCache.saveActions(cache);

						ActionData actionData = new ActionData(cardId, name, label, clientActionName);
						try {
							ChatSdk.ActionRegistry.getActionHandler().handleCustomAction(actionData, new ActionResultListener(actionData));
							// Rebinding finds the new pending entry, hides the label, shows the
							// progress bar and starts the countdown.
							cardsAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							ChatUtils.logException(e);
						}

					}
				}
			}

			/**
			 * Each callback stores a finished result for the action and refreshes both lists. The
			 * variants without arguments pass no message, and the others pass the handler's
			 * message along.
			 */
			class ActionResultListener implements SalesIQCustomActionListener {
				final ActionData action;
				ActionResultListener(ActionData data) {
					this.action = data;
				}
				@Override
				public void onSuccess() {
					saveActionResult(messageItem, action, "success", null);
					buttonsAdapter.notifyDataSetChanged();
					cardsAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFailure() {
					saveActionResult(messageItem, action, "failure", null);
					buttonsAdapter.notifyDataSetChanged();
					cardsAdapter.notifyDataSetChanged();
				}

				@Override
				public void onSuccess(String message) {
					saveActionResult(messageItem, action, "success", message);
					buttonsAdapter.notifyDataSetChanged();
					cardsAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFailure(String message) {
					saveActionResult(messageItem, action, "failure", message);
					buttonsAdapter.notifyDataSetChanged();
					cardsAdapter.notifyDataSetChanged();
				}

			}

		}

		final void saveActionResult(StoredMessage messageItem, ActionData action, String status, String footer) {
			// Fields are mapped as in the pending entry: actionId = card id, actionName = action name,
			// actionLabel = label, clientActionName = client action name. pending false and timestamp 0 mark it as
			// a finished result.
			Message2 result = new Message2(messageItem.getMsgId(), action.id, action.name, action.label, action.clientActionName, false, status, footer, 0, null);
			Hashtable entry = new Hashtable();
			entry.put(messageItem.getMsgId(), result);
			// remove is false, so the matching pending entry is swapped for the result and its
			// timer is cancelled; if nothing matches, the result is not stored.
			updateCachedAction(entry, messageItem, action.id, action.name, action.label, action.clientActionName, false);
			buttonsAdapter.notifyDataSetChanged();
		}

		/**
		 * Finds the first entry under the item's message id that matches all four fields, cancels
		 * its timer and deletes it, then appends entry unless remove is set. The list is saved
		 * only when a match is found.
		 */
		private void updateCachedAction(Hashtable entry, StoredMessage item, String cardId, String name, String label, String clientActionName, boolean remove) {
			ArrayList<Hashtable> clientActionCache = ActionCache.getActions();
			for (int i = 0; i < clientActionCache.size(); i++) {
				Hashtable cachedEntry = clientActionCache.get(i);
				if(cachedEntry != null) {
					Message2 cachedAction = (Message2) cachedEntry.get(item.getMsgId());
					if (cachedAction != null && cachedAction.actionId.equals(cardId) && cachedAction.clientActionName.equals(clientActionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
						// The countdown is stopped so that onFinish cannot later overwrite this
						// entry with a timeout.
						if (cachedAction.timer != null) cachedAction.timer.cancel();
						clientActionCache.remove(i);
						if(!remove) {
							// The replacement goes to the end of the list and not back to index i;
							// the break right after means the shifted indexes are never read.
							clientActionCache.add(entry);
						}
						ActionCache.saveActions(clientActionCache);
						break;
					}
				}
			}
		}


		/**
		 * Same matching as updateCachedAction, but it keys on action.messageId and leaves timers
		 * alone. onFinish calls it once its countdown has already ended.
		 */
		private void replaceCachedAction(Hashtable replacement, Message2 action) {
			ArrayList<Hashtable> clientActionCache = ActionCache.getActions();
			if(clientActionCache != null) {
				for (int i = 0; i < clientActionCache.size(); i++) {
					Hashtable cachedEntry = clientActionCache.get(i);
					if(cachedEntry != null) {
						Message2 cachedAction = (Message2) cachedEntry.get(action.messageId);
						if (cachedAction != null && cachedAction.actionId.equals(action.actionId) && cachedAction.clientActionName.equals(action.clientActionName) && cachedAction.actionLabel.equals(action.actionLabel) && cachedAction.actionName.equals(action.actionName)) {
							clientActionCache.remove(i);
							clientActionCache.add(replacement);
							ActionCache.saveActions(clientActionCache);
							break;
						}
					}
				}
			}
		}



		@Override
		public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View button = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.actionButtonItem, parent, false);
			return new ButtonViewHolder(button);
		}

		@Override
		public int getItemCount() {
			// Every card reports the same row count, even one with fewer actions, so the rows line
			// up across the carousel.
			return actions == null ? 0 : maxActionCount;
		}

		class ButtonViewHolder extends RecyclerView.ViewHolder {

			private LinearLayout buttonLayout;
			private TextView labelView;
			private View dividerView;
			private ProgressBar progressBar;

			ButtonViewHolder(View itemView) {
				super(itemView);
				buttonLayout = itemView.findViewById(ViewIds.actionButtonLayout);
				labelView = itemView.findViewById(ViewIds.actionButtonLabel);
				labelView.setTypeface(AppUtils.getMediumTypeface());
				dividerView = itemView.findViewById(ViewIds.actionButtonDivider);
				progressBar = itemView.findViewById(ViewIds.actionButtonProgress);
			}
		}

		@Override
		public void onBindViewHolder(ButtonViewHolder holder, int position) {
			try {
				// Buttons fill the last slots; cards with fewer actions leave the first slots empty
				if (holder.getAdapterPosition() >= maxActionCount - actions.size()) {
					int actionIndex = position - (maxActionCount - actions.size());
					Hashtable action = (Hashtable) actions.get(actionIndex);
					final String label = (String) action.get("label");
					final String name = (String) action.get("name");
					final String type = (String) action.get("type");
					final StoredMessage item = messageItem;

					holder.labelView.setText(label);
					holder.labelView.setVisibility(View.VISIBLE);
					holder.labelView.setTextColor(ColorUtils.getColor(holder.labelView.getContext(), AttrIds.actionButtonTextColor));
					holder.progressBar.setVisibility(View.GONE);

					// A null type throws here, and the catch at the end of the method logs it.
					if (type.equalsIgnoreCase("url")) {
						final String link = (String) action.get("link");
						holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ChatUtils.openUrl(link);
							}
						});
					} else if (type.equalsIgnoreCase("client_action")) {
						final String clientActionName = (String) action.get("clientaction_name");
						// The cache decides what this button shows: the plain label, a progress
						// bar while the action is pending, or a colored status message.
						ArrayList<Hashtable> cache = ActionCache.getActions();
						if (cache != null && cache.size() > 0) {
							for (int i = 0; i < cache.size(); i++) {
								Hashtable cachedEntry = cache.get(i);
								if (cachedEntry != null) {
									Message2 cachedAction = (Message2) cachedEntry.get(item.getMsgId());
									if (cachedAction != null && cachedAction.actionId.equals(cardId) && cachedAction.clientActionName.equals(clientActionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
										// timer carries the entry's ActionTimer. The timer in
										// this field is cancelled before a new one starts, so only
										// one countdown per entry can reach onFinish.
										timer = cachedAction.timer;
										boolean timerStarted = false;
										// Finished results and timed-out entries carry a timestamp
										// of 0, so only pending entries restart a countdown.
										if (cachedAction.timestamp != 0) {
											int timeout = remainingSeconds(cachedAction.timestamp);
											if (timeout != 0) {
												timerStarted = true;
												if (timer != null) {
													timer.cancel();
												}
												// The timeout is converted to milliseconds and ticks
												// every second. The Message2 is handed over so that
												// onFinish can mark that same entry as timed out.
												this.timer = new ActionTimer(timeout * 1000, 1000, cachedAction);
												timer.setListener(this);
												timer.start();
												// Stored on the entry so a later bind or
												// updateCachedAction can cancel it.
												cachedAction.timer = timer;
											}
										}
										if (cachedAction.status != null) {
											holder.labelView.setVisibility(View.VISIBLE);
											if (cachedAction.statusText != null) {
												// A statusText of "Timeout" is replaced by the localized
												// string. Any other statusText, such as the handler's
												// message, is shown as is.
												holder.labelView.setText(cachedAction.statusText.equalsIgnoreCase("Timeout")? holder.labelView.getContext().getResources().getString(StringRes.actionTimeout): cachedAction.statusText);
												if (cachedAction.status.equalsIgnoreCase("success")) {
													holder.labelView.setTextColor(Color.GREEN);
												} else if (cachedAction.status.equalsIgnoreCase("failure") || cachedAction.status.equalsIgnoreCase("timeout")) {
													holder.labelView.setTextColor(Color.RED);
												}
											}
											Message2 replacement = new Message2(item.getMsgId(), cardId, name, label, clientActionName, false, null, null, 0, timerStarted ? timer : null);

											Hashtable entry = new Hashtable();
											entry.put(item.getMsgId(), replacement);
											// With remove set to true, the matching entry is
											// deleted and its timer is cancelled. The status shows
											// on this bind only, and the next bind shows the plain
											// label and accepts a new click.
											updateCachedAction(entry, item, cardId, name, label, clientActionName, true);
											break;
										} else {
											// Still pending: the spinner takes the label's place
											// until a result or a timeout arrives.
											holder.progressBar.setVisibility(View.VISIBLE);
											holder.labelView.setVisibility(View.GONE);
										}
										break;
									} else {
										// This runs for each cached entry that does not match, so
										// the spinner stays hidden when nothing matches.
										holder.progressBar.setVisibility(View.GONE);
									}
								}
							}
						}
						// Every client-action button gets the listener, even one already pending,
						// because the listener checks the cache itself before acting.
						holder.buttonLayout.setOnClickListener(new ActionClickListener(item, cardId, clientActionName, label, name));
					}

					// No divider below the last row.
					if (position == getItemCount() - 1) {
						holder.dividerView.setVisibility(View.GONE);
					} else {
						holder.dividerView.setVisibility(View.VISIBLE);
					}
				} else {
					// Filler rows have no label or listener bound here; they get the card
					// background color and no divider, so they blend into the card.
					holder.dividerView.setVisibility(View.GONE);
					holder.buttonLayout.setBackgroundColor(ColorUtils.getColor(holder.buttonLayout.getContext(), AttrIds.cardBackgroundColor));
				}
			} catch (Exception e) {
				// A malformed action is only logged, and the row stays as it was bound before.
				ChatUtils.logException(e);
			}
		}


		/**
		 * Example: the stored "timeout" is 30000 ms, so the limit is 30 s; a timestamp 12.4 s old
		 * leaves 30 - 12 = 18, because the division drops the fraction. A timestamp of 0 or less
		 * gives 0.
		 */
		public int remainingSeconds(long timestamp) {
			int timeout = (int) AppUtils.getPreferences().getLong("timeout", 30000);
			timeout = timeout / 1000;
			if (timestamp > 0) {
				timeout = timeout - (int) ((Clock.now() - timestamp) / 1000);
			} else timeout = 0;
			return timeout;
		}


		@Override
		public void onTick(int secondsLeft) {

		}

		@Override
		public void onFinish(Message2 action) {
			action.pending = false;
			action.status = "timeout";
			action.statusText = "Timeout";
			action.timestamp = 0;
			Hashtable entry = new Hashtable();
			entry.put(action.messageId, action);
			// messageId holds the message id, which is the key the entry was stored under.
			replaceCachedAction(entry, action);
			// The rebind shows the timeout and then deletes the entry.
			cardsAdapter.notifyDataSetChanged();
		}
	}


	public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {
		private final StoredMessage message;
		private ArrayList cards;

		CardsAdapter(ArrayList cards, StoredMessage storedMessage) {
			this.cards = cards;
			message = storedMessage;
		}

		@Override
		public CardsAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View cardView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.actionCardItem, parent, false);
			CardViewHolder holder = new CardViewHolder(cardView);
			holder.subtitleView.setMovementMethod(LinkUtils.getInstance());
			return holder;
		}

		@Override
		public int getItemCount() {
			return cards == null ? 0 : cards.size();
		}

		@Override
		public void onBindViewHolder(final CardsAdapter.CardViewHolder holder, int position) {
			// Only the first card in the carousel shows its header.
			if (holder.getAdapterPosition() == 0) {
				holder.headerLayout.setVisibility(View.VISIBLE);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}
			Hashtable card = (Hashtable) cards.get(position);
			String imageUrl = (String) card.get("image");
			if (imageUrl != null) {
				ImageLoader.load(holder.iconView, imageUrl);
			}

			String title = ChatUtils.asString(card.get("title"));
			holder.titleView.setText(title);

			String subtitle = ChatUtils.asString(card.get("subtitle"));
			// true is passed as the sender flag for every subtitle.
			ConversationAdapter.bindLinkifiedText(holder.subtitleView, subtitle, true);

			// A recycled card would otherwise keep showing the previous card's buttons.
			holder.buttonsList.setAdapter(null);
			ArrayList actionList = (ArrayList) card.get("actions");
			if (actionList != null) {
				// Drop client actions that the app has not registered
				for (int i = 0; i < actionList.size(); i++) {
					Hashtable action = (Hashtable) actionList.get(i);
					if (action != null) {
						if ("client_action".equalsIgnoreCase(ChatUtils.asString(action.get("type")))) {
							String name = ChatUtils.asString(action.get("clientaction_name"));
							if (!ChatSdk.ActionRegistry.getActionNames().contains(name)) {
								// The removal changes the action list stored inside the card, so
								// later binds see the filtered list. i-- makes the next pass read
								// the element that moved into slot i.
								actionList.remove(action);
								i--;
							}
						}
					}
				}

				if (actionList.size() > 0) {
					// Default orientation, so a card's buttons stack vertically.
					actionsLayoutManager = new LinearLayoutManager(holder.buttonsList.getContext());
					holder.buttonsList.setLayoutManager(actionsLayoutManager);
					// The card's id becomes the cardId that cache entries match on.
					buttonsAdapter = new ButtonsAdapter(ChatUtils.asString(card.get("id")), actionList, message);
					holder.buttonsList.setAdapter(buttonsAdapter);
				}
			}

			holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the tap happens, not when the card was bound.
					actionListener.onBotCardImageClick(message, holder.getAdapterPosition());
				}
			});
		}

		class CardViewHolder extends RecyclerView.ViewHolder {

			private LinearLayout rowLayout;
			private ImageView iconView;
			private TextView titleView;
			private TextView subtitleView;
			private RecyclerView buttonsList;
			private LinearLayout headerLayout;


			CardViewHolder(View itemView) {
				super(itemView);
				rowLayout = itemView.findViewById(ViewIds.cardRowLayout);
				// Each card is one bubble width plus 30dp wide, with an 8dp right margin that
				// spaces the cards in the carousel.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getBubbleWidth() + AppUtils.dpToPx(30), ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, AppUtils.dpToPx(8), 0);
				rowLayout.setLayoutParams(params);
				rowLayout.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(rowLayout.getContext(), AttrIds.cardBackgroundColor), AppUtils.dpToPx(12), 0, 0) );
				headerLayout = itemView.findViewById(ViewIds.cardHeaderLayout);
				iconView = itemView.findViewById(ViewIds.cardImage);
				titleView = itemView.findViewById(ViewIds.cardTitle);
				titleView.setTypeface(AppUtils.getMediumTypeface());
				subtitleView = itemView.findViewById(ViewIds.cardSubtitle);
				subtitleView.setTypeface(AppUtils.getRegularTypeface());
				buttonsList = itemView.findViewById(ViewIds.cardButtonsList);
				// The button list's own background is tinted with the theme's action list color
				// using SRC_ATOP.
				buttonsList.getBackground().setColorFilter(ColorUtils.getColor(buttonsList.getContext(), AttrIds.actionListBackgroundColor), PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

}

/*
 * Binds one chat message into a RecyclerView row, choosing between two layouts by the isSender
 * flag given at construction. With the flag set, bind() shows an avatar, a display name, footer
 * spacing and, for the latest message of an open session, interactive controls: wrapping chips, a
 * horizontal list built by one of the three inner adapters, or a skip button. Without it, bind()
 * shows the text and a delivery status or failure marker. Every click goes to the
 * FormSubmitListener in the listener field, read at click time. Visibility and margin setters
 * should run before bind(), and showBanner() after it, because bind() reads and resets those
 * views.
 */
package chat.ui;

import static app.common.AppUtils.dpToPx;
import static app.common.AppUtils.getRegularTypeface;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.AttrIds;
import app.chat.DrawableIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.DepartmentUtils;
import app.dialcode.DownloadManager;
import app.dialcode.FileStorage;
import app.dialcode.LinkUtils;
import app.model.Agent;
import app.model.ChatSession;
import app.model.StoredMessage;

import listeners.DownloadCallback;
import app.listeners.FormSubmitListener;
import app.common.AppUtils;
import config.ServerConfig;
import app.image.ImageLoader;
import app.text.Encoder;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Holds the row's views, looked up once in the constructor, plus row state (bottom margin,
 * expanded flag, avatar owner) that callers set through setters between binds.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {
    private ImageView avatarView;
    private RelativeLayout rootLayout;
    private RelativeLayout bubbleLayout;
    private LinearLayout footerLayout;
    private TextView timeText;
    private LinearLayout statusContainer;
    private ImageView failureIcon;
    private TextView failureText;
    private TextView nameText;
    private RecyclerView optionsRecycler;
    private LinearLayoutManager optionsLayoutManager;
    private FlowLayout chipFlowLayout;
    private CardView skipCard;
    private LinearLayout skipContainer;
    private RelativeLayout skipButton;
    private TextView footerText;
    private RelativeLayout bannerLayout;
    private ImageView bannerImage;
    private LinearLayout retryLayout;
    private TextView statusText;
    /**
     * Package-visible and fixed at construction; it picks the avatar/controls layout or the status
     * layout in bind().
     */
    boolean isSender;
    private FormSubmitListener listener;
    /**
     * Bottom margin in pixels that bind() applies to the root layout; it stays 0 until
     * setBottomMargin() is called.
     */
    private int bottomMargin;
    /**
     * Only stored and reported here; nothing in this class reads it to change the layout.
     */
    private boolean isExpanded;
    // The sender whose avatar this row shows; a late download of another sender's leaves it alone.
    private String avatarSender;

    /**
     * Looks up every child view once so that bind() does only data work. It also applies the
     * shared regular typeface to the text views that bind() fills.
     */
    MessageViewHolder(View itemView, boolean isSender) {
        super(itemView);
        this.isSender = isSender;
        rootLayout = itemView.findViewById(ViewIds.message_root);
        bubbleLayout = itemView.findViewById(ViewIds.message_bubble);
        footerLayout = itemView.findViewById(ViewIds.footer_layout);
        timeText = itemView.findViewById(ViewIds.time_text);
        timeText.setTypeface(getRegularTypeface());
        statusContainer = itemView.findViewById(ViewIds.status_container);
        avatarView = itemView.findViewById(ViewIds.avatar_image);
        nameText = itemView.findViewById(ViewIds.message_text);
        nameText.setTypeface(getRegularTypeface());
        optionsRecycler = itemView.findViewById(ViewIds.options_list);
        // One horizontal manager is created per holder and reused on every bind that shows the
        // options list, because a RecyclerView holds only one layout manager at a time.
        optionsLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        chipFlowLayout = itemView.findViewById(ViewIds.options_flow_layout);
        // This replaces the XML params with full width and wrapped height, and adds a 15dp gap below
        // the chip flow.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dpToPx(15));
        chipFlowLayout.setLayoutParams(params);
        skipCard = itemView.findViewById(ViewIds.skip_card);
        skipContainer = itemView.findViewById(ViewIds.skip_container);
        skipButton = itemView.findViewById(ViewIds.skip_button);
        footerText = itemView.findViewById(ViewIds.footer_text);
        footerText.setTypeface(getRegularTypeface());
        bannerLayout = itemView.findViewById(ViewIds.banner_layout);
        bannerImage = itemView.findViewById(ViewIds.banner_image);
        retryLayout = itemView.findViewById(ViewIds.retry_layout);
        statusText = itemView.findViewById(ViewIds.status_text);
        statusText.setTypeface(getRegularTypeface());
        failureIcon = itemView.findViewById(ViewIds.failure_icon);
        failureText = itemView.findViewById(ViewIds.failure_text);
    }

    /**
     * Builds the banner background: 20dp corners except the bottom-right one, which is 3dp, with a
     * 0.67dp stroke in theme colors.
     */
    private GradientDrawable createBubbleBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        float radius = AppUtils.dpToPx(20.0F);
        // GradientDrawable takes radii as x/y pairs for top-left, top-right, bottom-right,
        // bottom-left, so the fifth and sixth values give the bottom-right corner its 3dp radius.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, dpToPx(3), dpToPx(3), radius, radius});
        drawable.setColor(ColorUtils.getColor(context, AttrIds.banner_background_color));
        // The stroke width is cast to int, so any fractional pixel from the 0.67dp conversion is
        // dropped.
        drawable.setStroke((int) dpToPx(0.67f), ColorUtils.getColor(context, AttrIds.banner_stroke_color));
        return drawable;
    }

    /**
     * Sets the avatar in stages: a tinted background, then a bot or theme placeholder, then either
     * a system icon or the sender's picture from local storage or a download.
     */
    private void bindAvatar(StoredMessage message) {
        // Recorded before the visibility check, so even a hidden avatar updates the owner that
        // pending downloads compare against.
        avatarSender = message.getSender();
        // Nothing is loaded when the avatar is hidden, so setAvatarVisibility() must run before
        // bind() for this to take effect.
        if (avatarView.getVisibility() == View.VISIBLE) {
            avatarView.getBackground().setColorFilter(ColorUtils.getColor(avatarView.getContext(), AttrIds.option_background_color), PorterDuff.Mode.SRC_ATOP);
            Drawable drawable;
            if (message.isBot()) {
                // The placeholder shows at once and covers the time until a cached file or a
                // download replaces it.
                drawable = AppCompatResources.getDrawable(bubbleLayout.getContext(), DrawableIds.bot_avatar);
            } else if ("DARK".equalsIgnoreCase(ColorUtils.getThemeName(bubbleLayout.getContext()))) {
                drawable = AppCompatResources.getDrawable(bubbleLayout.getContext(), DrawableIds.avatar_dark);
            } else {
                drawable = AppCompatResources.getDrawable(bubbleLayout.getContext(), DrawableIds.avatar_light);
            }
            avatarView.setImageDrawable(drawable);
            // A sender id starting with "$" whose meta has an icon gets the theme's system avatar
            // instead of a downloaded picture; the same test turns the name red in bind().
            if (message.getMsgMeta() != null && message.getMsgMeta().getIcon() != null && message.getSender() != null && message.getSender().startsWith("$")) {
                Drawable icon;
                if (ColorUtils.getThemeName(avatarView.getContext()).equalsIgnoreCase("DARK")) {
                    icon = AppCompatResources.getDrawable(bubbleLayout.getContext(), DrawableIds.system_avatar_dark);
                } else {
                    icon = AppCompatResources.getDrawable(bubbleLayout.getContext(), DrawableIds.system_avatar_light);
                }
                avatarView.setImageDrawable(icon);
            } else if (message.getSender() != null) {
                // The storage file is keyed by sender id, and the download below saves under that
                // same key, so a later bind finds it on disk.
                java.io.File file = FileStorage.INSTANCE.getFile(message.getSender());
                // Both checks must pass: the sender must be marked in CameraState and the file
                // must exist. Otherwise the picture is downloaded again.
                if (CameraState.isCached(message.getSender()) && file.exists()) {
                    ImageLoader.load(avatarView, file, null, true);
                } else {
                    // The 0L argument and the empty start/progress/failure callbacks mean only a
                    // successful download changes the view; after a failure the placeholder stays.
                    DownloadManager.getInstance().download(ServerConfig.getAvatarUrl(message.getSender()), message.getSender(), 0L, new DownloadCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(int percent, int downloadedBytes) {
                        }

                        @Override
                        public void onSuccess() {
                            // The holder may have been rebound to another sender by the time the
                            // download ends; the comparison keeps that sender's avatar in place.
                            if (!message.getSender().equals(avatarSender)) return;
                            ImageLoader.load(avatarView, file, null, true, new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean b) {
                                    // The sender is marked only once Glide has decoded the image.
                                    // Returning false lets Glide still put the drawable into the
                                    // view.
                                    CameraState.markLoaded(message.getSender());
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                                    return false;
                                }
                            });

                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            }
        }
    }

    /**
     * Chip width cap of 270dp, converted to pixels; bind() subtracts 10dp from it for the chip
     * text width.
     */
    public int getChipMaxWidth() {
        return dpToPx(270);
    }

    /**
     * The width of a content card in a bubble: three quarters of the screen width.
     */
    public int getBubbleWidth() {
        // Integer arithmetic multiplies before dividing, so 1080px gives 810 and 1081px gives
        // 3243/4 = 810.
        return itemView.getResources().getDisplayMetrics().widthPixels * 3 / 4;
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    public ImageView getFailureIcon() {
        return failureIcon;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public boolean isSender() {
        return isSender;
    }

    /**
     * Fills the row for one message. isLatest, with session status and message meta, decides
     * whether interactive controls appear. The views reset at the top are the ones a reused holder
     * may have shown for an earlier message.
     */
    public void bind(ChatSession session, StoredMessage message, boolean isLatest) {
        optionsRecycler.setVisibility(View.GONE);
        chipFlowLayout.setVisibility(View.GONE);
        skipCard.setVisibility(View.GONE);
        bannerLayout.setVisibility(View.GONE);
        // The root params are cast to LinearLayout params, so the row's parent must be a
        // LinearLayout. The bottom margin comes from setBottomMargin().
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        // Start/end margins exist only from API 17, so they are set there alongside the plain
        // left/right margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
        }
        RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        RelativeLayout.LayoutParams statusParams = (RelativeLayout.LayoutParams) statusContainer.getLayoutParams();
        if (isSender) {
            // Only this layout shows an avatar, and the layout itself decides whether it is
            // visible.
            bindAvatar(message);
            nameText.setVisibility(View.VISIBLE);
            // The display name is unescaped and then decoded before it is shown.
            nameText.setText(Encoder.getInstance().decode(ChatUtils.unescapeText(message.getDname())));
            if (message.getMsgMeta() != null && message.getMsgMeta().getIcon() != null && message.getSender() != null && message.getSender().startsWith("$")) {
                nameText.setTextColor(Color.RED);
            } else {
                nameText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.message_text_color));
            }
            // Left spacing for status and footer: 10dp, or 50dp when ChatUtils asks for indented
            // messages.
            int spacing = dpToPx(10);
            if (ChatUtils.shouldIndentMessage()) {
                spacing += dpToPx(40);
            }
            statusParams.setMargins(spacing, 0, 0, dpToPx(4));
            footerParams.setMargins(spacing, dpToPx(4), 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                statusParams.setMarginStart(spacing);
                statusParams.setMarginEnd(0);
                footerParams.setMarginStart(spacing);
                footerParams.setMarginEnd(0);
            }
            // Only messages with a non-zero agent id get the width check below, which compares the
            // agent name against the display name and a time string.
            if (message.getMeta() != null && message.getMeta().getAgentId() != 0) {
                int agentNameMaxLen = 18;
                if (message.getDname().length() <= 18) {
                    agentNameMaxLen = message.getDname().length();
                }
                String agentName;
                // In an English locale "hh:mm a" gives strings such as "09:30 AM" (8 characters).
                // timeLen - 5 is then 3.
                String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(message.getSendTime());
                if (message.getMeta().getAgentName() != null && message.getMeta().getAgentName().length() > 0) {
                    agentName = message.getMeta().getAgentName();
                } else {
                    // When the meta has no agent name, the name is looked up from the agent id as
                    // a string.
                    agentName = ChatUtils.getAttenderName(String.valueOf(message.getMeta().getAgentId()));
                }
                int timeLen = time.length();
                int agentNameLen = agentName.length();
                // Example: display name "Support" (7) gives max 7; time length 8 adds 3, allowing
                // 10. Agent "Alex" (4) passes, so the footer gets a 70-pixel bottom margin and
                // zero sides. That overrides the spacing set above; the start/end values set on
                // API 17+ still apply.
                if (agentNameLen <= agentNameMaxLen + (timeLen - 5)) {
                    footerParams.setMargins(0, 0, 0, 70);
                }
            }
            // Interactive controls are built only when a session exists, its status is not 4,
            // isLatest is true, the message has msgMeta and its type is not 23. In every other
            // case the controls stay hidden by the resets at the top of bind().
            if (session != null && session.getStatus() != 4 && isLatest && message.getMsgMeta() != null && message.getType() != 23) {
                // Action messages offer either a skip card or department/campaign choices. Other
                // messages offer free-text suggestions and, separately, a skip button.
                if (message.getMsgMeta().isActionMessage()) {
                    // The skip card shows only when there are no campaign suggestions; its click
                    // continues the chat instead of submitting a value.
                    if (message.getMsgMeta().isSkippable() && message.getMsgMeta().getCampaignSuggestions() == null) {
                        skipCard.setVisibility(View.VISIBLE);
                        skipContainer.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(skipContainer.getContext(), AttrIds.skip_background_color), dpToPx(20), dpToPx(1.5f), ColorUtils.getColor(skipCard.getContext(), AttrIds.skip_stroke_color)));
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onContinueChat();
                                }
                            }
                        });
                    } else {
                        String chipLabel;
                        ArrayList<String> choices;
                        // A non-null suggestions list here only switches to departments; the chips
                        // come from DepartmentUtils.filterDepartments, not from the suggestion
                        // values.
                        if (message.getMsgMeta().getSuggestions() != null) {
                            ArrayList<Agent> options = DepartmentUtils.filterDepartments(false, null);
                            // An empty department list leaves the flow and the list hidden, so no
                            // controls show.
                            if (options.size() > 0) {
                                // A "VERTICAL" orientation setting gives wrapping chips; any other
                                // value gives the horizontally scrolling list.
                                if ("VERTICAL".equalsIgnoreCase(ColorUtils.getOrientation(rootLayout.getContext()))) {
                                    chipFlowLayout.setVisibility(View.VISIBLE);
                                    // Removing old children first stops chips from an earlier bind
                                    // of this holder from piling up.
                                    chipFlowLayout.removeAllViews();
                                    for (int i = 0; i < options.size(); i++) {
                                        Agent agent = options.get(i);
                                        // Inflated with no parent, so the chip's layout params are
                                        // set by hand on its container below.
                                        View chip = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.option_item, null);
                                        FrameLayout.LayoutParams chipParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        // 6dp gaps to the right and below each chip space them out
                                        // inside the flow.
                                        chipParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(6), dpToPx(6));
                                        LinearLayout chipContainer = chip.findViewById(ViewIds.option_container);
                                        chipContainer.setLayoutParams(chipParams);
                                        chipContainer.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(chipContainer.getContext(), AttrIds.option_background_color), dpToPx(20), dpToPx(1.5f), ColorUtils.getColor(chipContainer.getContext(), AttrIds.option_stroke_color)));
                                        LinearLayout chipLayout = chip.findViewById(ViewIds.option_layout);
                                        View itemStatusDot = chip.findViewById(ViewIds.option_status_dot);
                                        GradientDrawable drawable = new GradientDrawable();
                                        drawable.setShape(GradientDrawable.OVAL);
                                        // The oval dot takes the ready color when the department
                                        // reports ready, and the not-ready color otherwise.
                                        if (agent.isReady()) {
                                            drawable.setColor(ColorUtils.getColor(itemStatusDot.getContext(), AttrIds.ready_dot_color));
                                        } else {
                                            drawable.setColor(ColorUtils.getColor(itemStatusDot.getContext(), AttrIds.not_ready_dot_color));
                                        }
                                        ViewCompat.setBackground(itemStatusDot, drawable);
                                        TextView chipText = chip.findViewById(ViewIds.option_text);
                                        // unescapeText may return null, and the raw department
                                        // name is then shown instead.
                                        chipLabel = ChatUtils.unescapeText(agent.getName());
                                        if (chipLabel == null) {
                                            chipLabel = agent.getName();
                                        }
                                        chipText.setText(chipLabel);
                                        chipFlowLayout.addView(chip);
                                        // The department is captured per chip, and the listener is
                                        // read at click time, so a listener set after bind() still
                                        // receives the click.
                                        chipLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (listener != null) {
                                                    listener.onAgentClick(agent);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    optionsRecycler.setVisibility(View.VISIBLE);
                                    // 44dp left padding with clipToPadding off starts the first
                                    // item past the avatar column, while scrolled items can still
                                    // pass under the padding.
                                    optionsRecycler.setPadding(dpToPx(44), 0, 0, 0);
                                    optionsRecycler.setClipToPadding(false);
                                    optionsRecycler.setLayoutManager(optionsLayoutManager);
                                    optionsRecycler.setAdapter(new OptionAdapter(options));
                                }
                            }
                        } else if (message.getMsgMeta().getCampaignSuggestions() != null && (choices = message.getMsgMeta().getCampaignSuggestions()) != null) {
                            optionsRecycler.setVisibility(View.VISIBLE);
                            optionsRecycler.setPadding(dpToPx(44), 0, 0, 0);
                            optionsRecycler.setClipToPadding(false);
                            optionsRecycler.setLayoutManager(optionsLayoutManager);
                            optionsRecycler.setAdapter(new StringChipAdapter(choices));
                        }
                    }
                } else {
                    if (message.getMsgMeta().getSuggestions() != null) {
                        // Each entry is either a Hashtable with "text" and optional "id" keys or a
                        // plain value turned to text.
                        ArrayList<Object> options = message.getMsgMeta().getSuggestions();
                        if (options.size() > 0) {
                            if ("VERTICAL".equalsIgnoreCase(ColorUtils.getOrientation(rootLayout.getContext()))) {
                                chipFlowLayout.setVisibility(View.VISIBLE);
                                chipFlowLayout.removeAllViews();
                                for (int i = 0; i < options.size(); i++) {
                                    String optionText;
                                    String optionId;
                                    if (options.get(i) instanceof Hashtable) {
                                        Hashtable optionMap = (Hashtable) options.get(i);
                                        optionText = ChatUtils.asString(optionMap.get("text"));
                                        optionId = ChatUtils.asString(optionMap.get("id"));
                                    } else {
                                        optionText = ChatUtils.asString(options.get(i));
                                        // An empty id means the click payload below leaves out the
                                        // "id" key.
                                        optionId = "";
                                    }
                                    View chip = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.chip_item, null);
                                    FrameLayout.LayoutParams chipParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    LinearLayout chipContainer = chip.findViewById(ViewIds.chip_container);
                                    chipContainer.setLayoutParams(chipParams);
                                    chipContainer.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(chipContainer.getContext(), AttrIds.chip_background_color), dpToPx(20), dpToPx(1.5f), ColorUtils.getColor(chipContainer.getContext(), AttrIds.chip_stroke_color)));
                                    RelativeLayout chipLayout = chip.findViewById(ViewIds.chip_layout);
                                    TextView chipText = chip.findViewById(ViewIds.chip_text);
                                    chipText.setTypeface(getRegularTypeface());
                                    // Chip text may grow to 260dp (the 270dp cap minus 10dp)
                                    // before it wraps.
                                    chipText.setMaxWidth(getChipMaxWidth() - dpToPx(10));
                                    chipText.setText(optionText);
                                    chipFlowLayout.addView(chip);
                                    chipLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (listener != null) {
                                                // The payload sent with the text holds type
                                                // "suggestions", the value, and the id only when it
                                                // is non-empty. For example {text: "Yes", id: "7"}
                                                // sends value "Yes" with id "7".
                                                Hashtable optionMap = new Hashtable();
                                                optionMap.put("type", "suggestions");
                                                optionMap.put("value", optionText);
                                                if (optionId != null && optionId.length() > 0) {
                                                    optionMap.put("id", optionId);
                                                }
                                                listener.onSubmit(optionText, optionMap);
                                            }
                                        }
                                    });
                                }
                            } else {
                                optionsRecycler.setVisibility(View.VISIBLE);
                                optionsRecycler.setPadding(dpToPx(44), 0, 0, 0);
                                optionsRecycler.setClipToPadding(false);
                                optionsRecycler.setLayoutManager(optionsLayoutManager);
                                // In this horizontal mode clicks send only the text, with no id,
                                // through TextSuggestionAdapter.
                                optionsRecycler.setAdapter(new TextSuggestionAdapter(options));
                            }
                        }
                    }
                    // This check is separate from the suggestions, so a skippable message with a
                    // skip label can show both chips and the skip button.
                    if (message.getMsgMeta().getSkipLabel() != null && message.getMsgMeta().isSkippable()) {
                        skipCard.setVisibility(View.VISIBLE);
                        skipContainer.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(skipCard.getContext(), AttrIds.skip_background_color), dpToPx(20), dpToPx(1.5f), ColorUtils.getColor(skipCard.getContext(), AttrIds.skip_stroke_color)));
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // A skip submits "-" as the text, with a payload of type
                                    // "skip" and value "-".
                                    Hashtable options = new Hashtable();
                                    options.put("type", "skip");
                                    options.put("value", "-");
                                    listener.onSubmit("-", options);
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // Status layout: the failure views are hidden first so a reused row shows them only
            // for a failed message.
            nameText.setVisibility(View.VISIBLE);
            failureIcon.setVisibility(View.GONE);
            failureText.setVisibility(View.GONE);
            // The decoded display name is used only when rich text is on and the name is
            // non-empty; otherwise a fixed placeholder string shows.
            if (ChatUtils.isRichTextEnabled() && !ChatUtils.isEmpty(message.getDname())) {
                nameText.setText(Encoder.getInstance().decode(ChatUtils.unescapeText(message.getDname())));
            } else {
                nameText.setText(nameText.getContext().getResources().getString(StringRes.message_placeholder));
            }
            RelativeLayout.LayoutParams retryParams = (RelativeLayout.LayoutParams) retryLayout.getLayoutParams();
            // Footer and status sit 10dp from the right. On API 17+ their end margins, and the
            // retry layout's, are 5dp.
            footerParams.setMargins(0, dpToPx(4), dpToPx(10), 0);
            statusParams.setMargins(0, 0, dpToPx(10), dpToPx(4));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                footerParams.setMarginStart(0);
                footerParams.setMarginEnd(dpToPx(5));
                statusParams.setMarginStart(0);
                statusParams.setMarginEnd(dpToPx(5));
                retryParams.setMarginStart(0);
                retryParams.setMarginEnd(dpToPx(5));
            }
            // Delivered and sent both read as "sent"; in-progress, sending and not-sent all read
            // as "sending...".
            if (message.getStatus() == ChatContract.MessageStatus.DELIVERED.getValue() || message.getStatus() == ChatContract.MessageStatus.SENT.getValue()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(statusText.getContext().getResources().getString(StringRes.status_sent));
            } else if (message.getStatus() == ChatContract.MessageStatus.ONPROGRESS.getValue() || message.getStatus() == ChatContract.MessageStatus.SENDING.getValue() || message.getStatus() == ChatContract.MessageStatus.NOTSENT.getValue()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(statusText.getContext().getResources().getString(StringRes.status_sending) + "...");
            } else if (message.getStatus() == ChatContract.MessageStatus.FAILURE.getValue()) {
                // A failure hides the status text and shows the icon and text that were hidden
                // above.
                statusText.setVisibility(View.GONE);
                failureIcon.setVisibility(View.VISIBLE);
                failureText.setVisibility(View.VISIBLE);
            }
        }
        // When the relative date equals the "today" resource string, only the time shows.
        // Otherwise the date label and time are joined with ", ".
        String createdDate = ChatUtils.formatRelativeDate(timeText.getContext(), message.getSendTime());
        String createdTime = ChatUtils.formatTime(message.getSendTime());
        String today = timeText.getContext().getResources().getString(StringRes.today);
        if (createdDate.equals(today)) {
            timeText.setText(createdTime);
        } else {
            timeText.setText(createdDate + ", " + createdTime);
        }
    }

    /**
     * Read by bindAvatar(), so set it before bind().
     */
    public void setAvatarVisibility(int visibility) {
        avatarView.setVisibility(visibility);
    }

    /**
     * bind() hides the banner, so call this after bind() for the banner to stay visible; the
     * background comes from createBubbleBackground().
     */
    void showBanner(Drawable drawable) {
        bannerLayout.setVisibility(View.VISIBLE);
        bannerImage.setImageDrawable(drawable);
        ViewCompat.setBackground(bannerLayout, createBubbleBackground(bannerLayout.getContext()));
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    /**
     * Takes pixels; it is applied on the next bind().
     */
    public void setBottomMargin(int bottom) {
        bottomMargin = bottom;
    }

    public void setStatusContainerVisibility(int visibility) {
        statusContainer.setVisibility(visibility);
    }

    public void setRetryVisibility(int visibility) {
        retryLayout.setVisibility(visibility);
    }

    /**
     * Installs LinkUtils' shared movement method so links in the given text view respond to
     * touches.
     */
    void enableLinkMovement(TextView textView) {
        textView.setMovementMethod(LinkUtils.getInstance());
    }

    public void setFooterVisibility(int visibility) {
        footerLayout.setVisibility(visibility);
    }

    /**
     * Every chip, option and skip click in this holder and its adapters reads this field when
     * clicked, and does nothing while it is null.
     */
    public void setListener(FormSubmitListener listener) {
        this.listener = listener;
    }

    /**
     * Shows campaign suggestion strings as chips. A click reports the string and whether it was
     * the first item.
     */
    class StringChipAdapter extends RecyclerView.Adapter<StringChipAdapter.ChipViewHolder> {
        private ArrayList items;

        StringChipAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChipViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.chip_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ChipViewHolder holder, int position) {
            // Items are cast to String, so the list must hold only strings.
            String chip = (String) items.get(position);
            holder.chipText.setText(chip);
            holder.chipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The second argument is true only for the chip at position 0.
                        listener.onFormSubmit(chip, position == 0);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives zero items instead of failing.
            return items == null ? 0 : items.size();
        }

        public class ChipViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            RelativeLayout chipLayout;
            TextView chipText;

            public ChipViewHolder(View view) {
                super(view);
                container = view.findViewById(ViewIds.chip_container);
                // The background is built once per created holder and reused when the holder is
                // bound to another item.
                container.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(container.getContext(), AttrIds.chip_background_color), dpToPx(20), dpToPx(1.5f), ColorUtils.getColor(container.getContext(), AttrIds.chip_stroke_color)));
                chipLayout = view.findViewById(ViewIds.chip_layout);
                chipText = view.findViewById(ViewIds.chip_text);
                chipText.setTypeface(getRegularTypeface());
            }
        }
    }

    /**
     * Each item is shown as its text. Unlike the wrapping chips, a selection here reports a null
     * payload map.
     */
    class TextSuggestionAdapter extends RecyclerView.Adapter<TextSuggestionAdapter.TextSuggestionViewHolder> {
        ArrayList items;

        TextSuggestionAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public TextSuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.chip_item, parent, false);
            return new TextSuggestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TextSuggestionViewHolder holder, int position) {
            // Suggestions come as plain text or as {text, id} tables, as in the wrapping chips.
            Object item = items.get(position);
            // Non-table items are turned to text with ChatUtils.asString; for tables only "text"
            // is read and any id is dropped.
            String suggestion = item instanceof Hashtable ? ChatUtils.asString(((Hashtable) item).get("text")) : ChatUtils.asString(item);
            holder.suggestionText.setText(suggestion);
            holder.textLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubmit(suggestion, null);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public class TextSuggestionViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            RelativeLayout textLayout;
            TextView suggestionText;

            public TextSuggestionViewHolder(View view) {
                super(view);
                container = view.findViewById(ViewIds.chip_container);
                container.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(container.getContext(), AttrIds.chip_background_color), dpToPx(20), dpToPx(1.5f), ColorUtils.getColor(container.getContext(), AttrIds.chip_stroke_color)));
                textLayout = view.findViewById(ViewIds.chip_layout);
                suggestionText = view.findViewById(ViewIds.chip_text);
                suggestionText.setTypeface(getRegularTypeface());
            }
        }
    }

    /**
     * Lists departments as chips with a ready/not-ready dot; a click passes the department to
     * onAgentClick().
     */
    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        ArrayList<Agent> options;

        OptionAdapter(ArrayList<Agent> options) {
            this.options = options;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.option_item, parent, false);
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, final int position) {
            final Agent agent = options.get(position);
            // Falls back to the raw name when unescapeText returns null.
            String message = ChatUtils.unescapeText(agent.getName());
            if (message != null) {
                holder.labelText.setText(message);
            } else {
                holder.labelText.setText(agent.getName());
            }
            // A new oval is made on each bind, so a reused holder always shows the dot for the
            // current department.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            if (agent.isReady()) {
                dot.setColor(ColorUtils.getColor(holder.colorDot.getContext(), AttrIds.ready_dot_color));
            } else {
                dot.setColor(ColorUtils.getColor(holder.colorDot.getContext(), AttrIds.not_ready_dot_color));
            }
            ViewCompat.setBackground(holder.colorDot, dot);
            holder.optionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAgentClick(agent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return options == null ? 0 : options.size();
        }

        public class OptionViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            LinearLayout optionLayout;
            TextView labelText;
            View colorDot;

            public OptionViewHolder(View view) {
                super(view);
                container = view.findViewById(ViewIds.option_container);
                // Uses the option colors, not the chip colors, matching the department chips in
                // the wrapping flow.
                container.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(container.getContext(), AttrIds.option_background_color), dpToPx(20), dpToPx(1.5f), ColorUtils.getColor(container.getContext(), AttrIds.option_stroke_color)));
                optionLayout = view.findViewById(ViewIds.option_layout);
                labelText = view.findViewById(ViewIds.option_text);
                labelText.setTypeface(getRegularTypeface());
                colorDot = view.findViewById(ViewIds.option_status_dot);
            }
        }
    }

}

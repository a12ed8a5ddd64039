/*
 * Renders a chat bubble with an optional image and, on the latest message that carries an input
 * card, a phone entry row: a dial-code box that opens a country picker, a number field and a
 * submit button. bind restores the number and dial code from formStore's tag map. Without a stored
 * number, it shows a dial code derived from the network or locale country. It then validates and
 * wires the submit and picker clicks. The TextWatcher methods store the typed number with the code
 * label shown at that moment, and the picker stores its chosen code. Submit reads both keys and
 * sends them joined. Drafts are saved only while attachTextWatcher is in effect.
 */
package chat.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.chat.AttrIds;
import app.chat.ViewIds;
import app.chat.LayoutRes;
import app.chat.StringRes;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.CountryCodes;
import app.model.Choice;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.image.ImageLoader;

public class PhoneFieldHolder extends MessageViewHolder implements TextWatcher {
    private TextView messageText;
    private EditText phoneInput;
    private RelativeLayout submitButton;
    private TextView errorText;
    private LinearLayout container;
    private LinearLayout inputLayout;
    private LinearLayout countryCodeLayout;
    /**
     * Holds the dial code shown beside the number. onTextChanged copies this label into the store,
     * so its text is the source for "ccode" on each keystroke.
     */
    private TextView countryCodeText;
    private ImageView countryCodeArrow;
    private ImageView messageImage;

    private FormSubmitListener submitListener;
    private ConversationAdapter formStore;
    private ItemClickListener2 itemHandler;

    /**
     * Looks up views once and sets the container to the full bubble width. bind replaces those
     * layout params on every message.
     */
    public PhoneFieldHolder(View v, boolean isSender, FormSubmitListener submitListener, ConversationAdapter formStore, ItemClickListener2 itemHandler) {
        super(v, isSender);
        this.submitListener = submitListener;
        this.formStore = formStore;
        this.itemHandler = itemHandler;

        container = v.findViewById(ViewIds.phoneMessageLayout);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        messageImage = v.findViewById(ViewIds.messageImage);

        messageText = v.findViewById(ViewIds.messageText);
        messageText.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(messageText);
        countryCodeLayout = v.findViewById(ViewIds.countryCodeLayout);
        countryCodeText = v.findViewById(ViewIds.countryCodeText);
        countryCodeText.setTypeface(AppUtils.getRegularTypeface());
        countryCodeArrow = v.findViewById(ViewIds.countryCodeArrow);
        phoneInput = v.findViewById(ViewIds.phoneInput);
        phoneInput.setBackground(ColorUtils.createBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(phoneInput.getContext(), AttrIds.inputBackground), AppUtils.dpToPx(4), 0, 0));
        phoneInput.setTypeface(AppUtils.getRegularTypeface());

        inputLayout = v.findViewById(ViewIds.phoneInputLayout);
        submitButton = v.findViewById(ViewIds.submitButton);
        errorText = v.findViewById(ViewIds.errorText);
        errorText.setTypeface(AppUtils.getRegularTypeface());

    }


    /**
     * When shown, the text is the first entry of the input card's error list, falling back to the
     * built-in invalid-phone string. msgMeta is used only when show is true, so the watcher can
     * pass null to hide the error.
     */
    private void showError(boolean show, ChatMessage2 msgMeta){
        if (show){
            errorText.setVisibility(View.VISIBLE);
            ArrayList errors = msgMeta.getInputCard().getError();
            if (errors != null && errors.size() > 0) errorText.setText(String.valueOf(errors.get(0)));
            else errorText.setText(StringRes.invalidPhoneNumber);
        }else errorText.setVisibility(View.GONE);
    }

    @Override
    public void bind(final ChatSession session, final StoredMessage message, boolean isLatest) {
        super.bind(session, message, isLatest);


        ConversationAdapter.bindLinkifiedText(messageText, message.getText(), isSender);
        // Caps the text at the bubble width minus 28dp; for example, 300px at density 1 leaves
        // 272px.
        messageText.setMaxWidth(getBubbleWidth() - AppUtils.dpToPx(28));


        // Tints the picker arrow from the theme on every bind.
        countryCodeArrow.setColorFilter(ColorUtils.getColor(countryCodeArrow.getContext(), AttrIds.arrowTint));

        ChatMessage2 msgMeta = message.getMsgMeta();
        // Becomes true only when no image shows, and the input branch resets it to false.
        boolean wrapContent = false;
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null){
            messageImage.setVisibility(View.VISIBLE);
            ImageLoader.load(messageImage, msgMeta.getDisplayCard().getImage(), 12);

        }else{
            messageImage.setVisibility(View.GONE);
            wrapContent = true;
        }
        // Set on every bind even when the image is hidden; the callback receives the whole stored
        // message.
        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemHandler.onImageClick(message);
            }
        });

        // The input row is shown only for the latest message, when it carries an input card.
        if (!isLatest || msgMeta == null || msgMeta.getInputCard() == null){
            inputLayout.setVisibility(View.GONE);
        }else {
            // the input row always needs the full bubble width
            wrapContent = false;
            inputLayout.setVisibility(View.VISIBLE);

            phoneInput.setHint(msgMeta.getInputCard().getPlaceholder());

            //check data is there in form store
            String value = null;
            String ccode = null;

            // Reads the number and the dial code from the same map. The casts expect Strings under
            // "value" and "ccode".
            Hashtable formObj = formStore.getTagMap();
            if (formObj != null){
                value = (String) formObj.get("value");
                ccode = (String) formObj.get("ccode");
            }

            // Fetched once per bind and captured by the picker as its starting list.
            ArrayList<Choice> items = CountryCodes.getAllCountries();

            if (value != null && value.length() > 0 ){
                // The code is shown first: with the watcher attached, setText fires
                // onTextChanged, which stores the code label then showing.
                countryCodeText.setText(ccode);
                phoneInput.setText(value);
                phoneInput.setSelection(phoneInput.getText().toString().length());
            }else {

                // With the watcher attached, this stores an empty value together with whatever
                // code label was already showing. The label set below is not stored until the next
                // keystroke or a picker choice.
                phoneInput.setText(null);

                // A missing or empty network ISO falls back to the locale's country. Any exception
                // is logged, and the code found so far, possibly null, goes to getDialCode.
                String networkCountryCode = null;
                try {
                    // The network ISO is usually lower case, such as "us", while the locale
                    // country is upper case, such as "US". Either one goes to getDialCode as is.
                    TelephonyManager tm = (TelephonyManager) phoneInput.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null)
                        networkCountryCode = tm.getNetworkCountryIso();
                    if (networkCountryCode == null || networkCountryCode.length() == 0)
                        networkCountryCode =phoneInput.getContext().getResources().getConfiguration().locale.getCountry();
                    ChatUtils.log("Current locale: "+networkCountryCode);
                }catch (Exception e){ChatUtils.logException(e);}

                String dialCode = CountryCodes.getDialCode(networkCountryCode);
                countryCodeText.setText(dialCode);
            }

            // Deferred through the view's message queue so the focus and keyboard request run
            // after bind returns.
            phoneInput.post(new Runnable() {
                @Override
                public void run() {
                    phoneInput.requestFocus();
                    ChatUtils.showKeyboard(phoneInput.getContext());
                }
            });

            // The on-bind check tests the number alone, without the dial code. The pattern accepts
            // an optional prefix of 1 to 3 digits with an optional "+", then groups of 3, 3 and
            // 4-5 digits separated by "-", "." or spaces, with optional parentheses and an
            // optional " x" extension. It also accepts a bare run of 8 to 11 digits. For example,
            // "5551234567" matches and "12345" fails.
            value = phoneInput.getText().toString().trim();
            if ( value.length() > 0 ){
                String phonePattern = "((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))";
                Pattern pattern = Pattern.compile(phonePattern);
                Matcher matcher = pattern.matcher(value);
                showError(!matcher.matches(), msgMeta);
            }else showError(false, msgMeta);



            // Submit rounds only its right corners at 3dp, because radii run in x/y pairs
            // clockwise from top-left.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadii(new float[]{0,0, AppUtils.dpToPx(3),AppUtils.dpToPx(3), AppUtils.dpToPx(3),AppUtils.dpToPx(3), 0,0 });
            shape.setColor(ColorUtils.getColor(phoneInput.getContext(), AttrIds.buttonBackground));
            ViewCompat.setBackground(submitButton, shape);

            // Replaces the field's constructor background with one that rounds only its right
            // corners at 4dp.
            shape = new GradientDrawable();
            shape.setCornerRadii(new float[]{0,0, AppUtils.dpToPx(4),AppUtils.dpToPx(4), AppUtils.dpToPx(4), AppUtils.dpToPx(4), 0,0});
            shape.setColor(ColorUtils.getColor(phoneInput.getContext(), AttrIds.inputBackground));
            ViewCompat.setBackground(phoneInput, shape);

            // The code box rounds only its left corners at 4dp.
            shape = new GradientDrawable();
            shape.setCornerRadii(new float[]{AppUtils.dpToPx(4),AppUtils.dpToPx(4), 0,0, 0,0, AppUtils.dpToPx(4),AppUtils.dpToPx(4)});
            shape.setColor(ColorUtils.getColor(phoneInput.getContext(), AttrIds.inputBackground));
            ViewCompat.setBackground(countryCodeLayout, shape);


            // Validates the stored code and number joined together. For example, "+1" and
            // "5551234567" test "+15551234567", which matches with "+1" as the optional prefix.
            // The same joined, trimmed string is sent as the submit text and as the "tel" tag
            // value. A blank number shows the error without any pattern check.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //check data is there in form store
                    String value = null;
                    String ccode = null;

                    Hashtable formObj = formStore.getTagMap();
                    if (formObj != null){
                        value = (String) formObj.get("value");
                        ccode = (String) formObj.get("ccode");
                    }

                    if (value != null && value.trim().length() > 0 ){
                        String phonePattern = "((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))";
                        Pattern pattern = Pattern.compile(phonePattern);
                        Matcher matcher = pattern.matcher(ccode.trim() + value.trim());
                        if (!matcher.matches()){
                            showError(true, msgMeta);
                        }else {

                            Hashtable tags = new Hashtable();
                            tags.put("type", "tel");
                            tags.put("value", ccode.trim()+value.trim());
                            submitListener.onSubmit(ccode.trim()+value.trim(), tags);

                            // Clearing the store after sending drops both the number and the code.
                            formStore.setTagMap(null);
                        }
                    }else showError(true, msgMeta);
                }
            });

            // Builds a new dialog on each tap. The casts require the view's context to be an
            // AppCompatActivity.
            countryCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder((AppCompatActivity) v.getContext());
                    View dialogView = ((AppCompatActivity) v.getContext()).getLayoutInflater().inflate(LayoutRes.countryPickerDialog, null);
                    builder.setView(dialogView);

                    EditText searchText = dialogView.findViewById(ViewIds.countrySearchInput);
                    searchText.setTypeface(AppUtils.getRegularTypeface());
                    RecyclerView recyclerView = dialogView.findViewById(ViewIds.countryList);

                    final AlertDialog dialog = builder.create();

                    // A tap shows the chosen label and merges "ccode" into the existing map,
                    // keeping any typed "value". The label has no watcher, so setting it alone
                    // would not reach the store.
                    CountryAdapter adapter = new CountryAdapter(items, new CountrySelectListener() {
                        @Override
                        public void onCountrySelected(Choice choice) {

                            countryCodeText.setText(choice.getLabel());

                            //if data is there update else save it
                            Hashtable formObj = formStore.getTagMap();
                            if (formObj == null)
                                formObj = new Hashtable();
                            formObj.put("ccode", choice.getLabel());
                            formStore.setTagMap(formObj);

                            dialog.dismiss();
                        }
                    });
                    recyclerView.setAdapter(adapter);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));


                    // A non-blank, trimmed query swaps in search results. Clearing the query
                    // restores the full list.
                    searchText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.toString().trim().length() > 0){
                               ArrayList<Choice> searchResults = CountryCodes.searchCountries(s.toString().trim());
                               adapter.setItems(searchResults);
                            }else adapter.setItems(CountryCodes.getAllCountries());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    dialog.show();

                    // Toggles the soft keyboard with SHOW_FORCED once the dialog is showing, for
                    // the search field.
                    InputMethodManager imm = (InputMethodManager) countryCodeText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                }

            });
        }

        // wrapContent is false whenever the input row is shown.
        RelativeLayout.LayoutParams params = wrapContent ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) : new RelativeLayout.LayoutParams(getBubbleWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void detachTextWatcher(){
        phoneInput.removeTextChangedListener(this);
    }

    /**
     * Updates the existing map instead of replacing it, so keys other than "value" and "ccode"
     * survive. Each keystroke pairs the number with the code label showing at that moment.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //save text to form store
        Hashtable formObj = formStore.getTagMap();
        if (formObj == null)
            formObj = new Hashtable();
        formObj.put("value", s.toString());
        formObj.put("ccode", countryCodeText.getText().toString());
        formStore.setTagMap(formObj);
    }

    public void attachTextWatcher(){
        phoneInput.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error. Validation runs again only on bind or submit.
        showError(false, null);
    }


    /**
     * Lists country choices for the picker. setItems swaps the whole list and redraws every row,
     * so search results and the full list share one adapter.
     */
    class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

        ArrayList<Choice> items;
        CountrySelectListener listener;
        CountryAdapter(ArrayList<Choice> items, CountrySelectListener listener){
            this.items = items;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // A null list yields no rows instead of failing.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            final Choice choice = items.get(position);
            // Row text is the sort key followed by the label in parentheses; sort key "A" with
            // label "B" shows "A(B)". The label is the value the selection callback puts in the
            // code box.
            holder.nameText.setText(choice.getSortKey()+"("+choice.getLabel()+")");
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCountrySelected(choice);
                }
            });
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates without attaching, because RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.countryListItem, parent, false);
            return new CountryViewHolder(view);
        }

        public void setItems(ArrayList<Choice> items){
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Applies the typeface and theme list colour once per created row; rebinding only changes
         * the text and the click handler.
         */
        public class CountryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            TextView nameText;
            public CountryViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(ViewIds.countryItemLayout);
                nameText = itemView.findViewById(ViewIds.countryItemText);
                nameText.setTypeface(AppUtils.getRegularTypeface());
                nameText.setTextColor(ColorUtils.getColor(nameText.getContext(), AttrIds.listTextColor));
            }

        }

    }

    /**
     * Callback from a picker row tap to the dialog that owns the selection.
     */
    interface CountrySelectListener{
        public void onCountrySelected(Choice choice);
    }
}

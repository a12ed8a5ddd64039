/*
 * Renders a location card: a map image taken from the message's card data, the message text as the
 * address, and a tap that opens a maps query in another app. The constructor finds and styles the
 * views once. bind reads lat, lng and image from the card data and captures the coordinates in a
 * new click listener. Each rebind therefore replaces the listener with one for the new message.
 */
package chat.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.AttrIds;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.ChatSession;
import app.model.StoredMessage;

import app.common.AppUtils;
import app.image.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class LocationHolder extends MessageViewHolder {
    private ImageView imageView;
    private TextView addressView;
    private LinearLayout container, cardView;

    public LocationHolder(final View itemView, final boolean isSender) {
        super(itemView, isSender);


        container = itemView.findViewById(ViewIds.locationCard);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        cardView = itemView.findViewById(ViewIds.locationLayout);
        cardView.setBackgroundColor(ColorUtils.getColor(itemView.getContext(), AttrIds.cardBackgroundColor));
        imageView = itemView.findViewById(ViewIds.locationImage);
        addressView = itemView.findViewById(ViewIds.locationText);
        addressView.setTypeface(AppUtils.getRegularTypeface());
    }

    @Override
    public void bind(ChatSession chatSession, final StoredMessage message, boolean isLatest) {
        super.bind(chatSession, message, isLatest);
        // Card content must be a Hashtable holding "lat", "lng" and "image"; each passes through
        // ChatUtils.asString.
        Hashtable data = (Hashtable) message.getMsgMeta().getCardData().getValue();
        // lat and lng are final so the click listener below can capture the values read at this
        // bind.
        final String lat = ChatUtils.asString(data.get("lat"));
        final String lng = ChatUtils.asString(data.get("lng"));
        String url = ChatUtils.asString(data.get("image"));
        ImageLoader.load(imageView, url, 12);


        addressView.setText(message.getText());


        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                sb.append("https://maps.google.com/maps?");
                sb.append("q=");
                try {
                    sb.append(URLEncoder.encode(message.getText(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    ChatUtils.logException(e);
                }
                sb.append("@");
                sb.append(lat).append(",").append(lng);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                // startActivity throws ActivityNotFoundException when no installed app can handle
                // the view intent. With this check, the tap simply does nothing in that case.
                if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
                    itemView.getContext().startActivity(intent);
                }
            }
        });
    }


}

/*
 * Builds a padded TextView in code. It shows the chat's question, department name and operator,
 * one per line, looked up through ChatUtils.getChat by the "chid" argument. With no arguments or
 * no stored chat, the view stays empty.
 */
package app.chat4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.AppUtils;
import app.dialcode.ChatUtils;
import app.model.ChatSession;

/**
 * Details of the chat named by the argument "chid": its question, department and operator.
 */
public class ChatDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView details = new TextView(inflater.getContext());
        int padding = AppUtils.dpToPx(16);
        details.setPadding(padding, padding, padding, padding);
        ChatSession chat = getArguments() != null ? ChatUtils.getChat(getArguments().getString("chid")) : null;
        if (chat != null) {
            StringBuilder text = new StringBuilder();
            for (String line : new String[]{chat.getQuestion(), chat.getDeptName(), chat.getAttender()}) {
                if (line != null && line.length() > 0) {
                    // A newline is added only between kept values, so null or empty ones leave no
                    // blank line; for example, a question and an operator with no department give
                    // two lines.
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
            }
            details.setText(text);
        }
        return details;
    }
}

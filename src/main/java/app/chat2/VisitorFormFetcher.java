/*
 * Fetches the visitor's form configuration for one visitor and session and stores it in
 * CameraState for later use. Call setFormListener before startFetch, which starts the thread only
 * when both ids are non-null. The thread reads the first config object's form: an empty form just
 * sets the form-empty flag, and otherwise blank prompt messages get default localized questions. A
 * conversation form keeps only its last message, while any other type keeps the whole FormRequest.
 * On a 200 response the listener is called on the SDK handler; on another code or an exception it
 * is not called.
 */
package app.chat2;

import app.chat.ChatSdk;
import app.chat.StringRes;
import app.dialcode.CameraState;
import app.dialcode.ChatUtils;
import app.model.ChatMessage;
import app.model.FormRequest;

import config.ServerConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import json.JsonParser;

public class VisitorFormFetcher extends Thread {
	private String visitorId;
	private String sessionId;

	private FormListener formListener;

	public VisitorFormFetcher(String visitorId, String sessionId) {
		this.visitorId = visitorId;
		this.sessionId = sessionId;
	}

	/**
	 * Calling start directly bypasses the null check on the two ids.
	 */
	public void startFetch() {
		if (visitorId != null && sessionId != null) {
			start();
		}
	}

	/**
	 * The listener is read only when the posted runnable runs, so it can be set before or just
	 * after starting.
	 */
	public void setFormListener(FormListener listener) {
		formListener = listener;
	}

	@Override
	public void run() {
			String actionUrl = ServerConfig.getServerUrl()+"/" + ChatUtils.getScreenName() + "/fetchvisitorconfigurations.ls";

			String url = actionUrl + "?avuid=" + visitorId + "&lsid=" + sessionId;
			// clear_context=true is added when context should not be retained.
			if (!ChatUtils.shouldRetainContext()) {
				url += "&clear_context=true";
			}

			ChatUtils.log("Form: API url: " + url);

			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

				con = ChatUtils.prepareConnection(con);
				con.setConnectTimeout(30000);//30 seconds
				con.setReadTimeout(30000);//30 seconds
				con.setInstanceFollowRedirects(true);

				// getResponseCode is called twice; the second call reuses the same connection's
				// response.
				ChatUtils.log("Form: API resp code: " + con.getResponseCode());

				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
					StringBuilder response = new StringBuilder();
					InputStream is = con.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					reader.close();
					String res = response.toString();
					ChatUtils.log("Form: API resp: " + res);
					// The body is expected to be a JSON array; only its first element's
					// objString.form is used.
					ArrayList<Hashtable<String, Object>> configs = (ArrayList<Hashtable<String, Object>>) JsonParser.parse(res);
					Hashtable<String, Object> configObj = (Hashtable<String, Object>) (configs.get(0)).get("objString");
					Hashtable<String, Object> formObj = (Hashtable<String, Object>) configObj.get("form");
					// Only a present but empty form counts as empty; any other form value, null
					// included, takes the else branch.
					if (formObj != null && formObj.isEmpty()) {
						CameraState.setFormEmpty(true);
					} else {
						CameraState.setFormEmpty(false);

						FormRequest formRequest = new FormRequest(formObj);
						ArrayList<ChatMessage> formMessages = formRequest.getMessages();

						for (ChatMessage chatMessage : formMessages) {
							// Only messages with metadata and blank text get a default prompt;
							// server-supplied text is kept.
							if (chatMessage.getMessageMeta() != null && chatMessage.getText().trim().length() == 0) {
								String formText = "";
								// A field name takes priority over an input card; an unrecognized
								// field name sets the text to an empty string.
								if ((chatMessage.getMessageMeta().getFieldName() != null)) {
									String field = chatMessage.getMessageMeta().getFieldName();
									if (field.equalsIgnoreCase("visitor_name")) {
										formText = ChatSdk.getInstance().getApplication().getString(StringRes.askName);
									} else if (field.equalsIgnoreCase("visitor_email")) {
										formText = ChatSdk.getInstance().getApplication().getString(StringRes.askEmail);
									} else if (field.equalsIgnoreCase("visitor_phone")) {
										formText = ChatSdk.getInstance().getApplication().getString(StringRes.askPhone);
									} else if (field.equalsIgnoreCase("campaign")) {
										formText = ChatSdk.getInstance().getApplication().getString(StringRes.askCampaign);
									}
								} else if (chatMessage.getMessageMeta().getInputCard() != null) {
									formText = ChatSdk.getInstance().getApplication().getString(StringRes.askOption);
								}
								chatMessage.setText(formText);
							}
						}

						// For example, a conversation form with three messages stores only the
						// third as the last form message.
						if (formRequest.getFormType().equalsIgnoreCase("conversation")) {
							CameraState.setLastFormMessage(formMessages.get(formMessages.size() - 1));
						} else {
							CameraState.setFormRequest(formRequest);
						}
					}

					// Posted even when the form is empty, so the listener fires after every 200
					// response.
					ChatSdk.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (formListener != null) {
								formListener.onFormReady();
							}
						}
					});
				}
			} catch (Exception e) {
				ChatUtils.logException(e);
			}
		}

	public interface FormListener {
		void onFormReady();
	}
}

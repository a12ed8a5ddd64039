/*
 * Asks the chat server for the live presence of every department of one app on a background
 * thread, and folds each returned status into the department list cached in preferences. The
 * cached channel JSON is read, patched and written back together with an embedstatus flag that is
 * true when at least one department is available. After a 200 response the optional listener gets
 * departments built by DepartmentUtils, a local broadcast goes out and an operator online or
 * offline event is posted to the SDK handler. A non-200 response or an IOException still gives the
 * listener departments, but skips the cache update and the events.
 */
package app.chat2;

import android.content.Intent;
import android.content.SharedPreferences;

import app.chat.ChatSdk;
import app.chat.Department;
import app.dialcode.ChatUtils;
import app.dialcode.DepartmentUtils;
import app.model.Agent;

import com.zoho.livechat.android.listeners.DepartmentListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.AppUtils;
import app.util.Clock;

import config.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import json.JsonParser;

public class DepartmentStatusFetcher extends Thread {
	private String appId;
	/**
	 * Optional; when null, a run only updates preferences and fires the broadcast and event.
	 */
	private DepartmentListener departmentListener = null;

	public DepartmentStatusFetcher(String appId) {
		this.appId = appId;
	}

	public DepartmentStatusFetcher(String appId, DepartmentListener departmentListener) {
		this.appId = appId;
		this.departmentListener = departmentListener;
	}

	@Override
	public void run() {
		InputStream is = null;
		try {
			// The path takes the screen name first and the app id second, for example
			// /visitor/v2/{screenName}/apps/{appId}/presence.
			String requestUrl = ServerConfig.getServerUrl() + String.format(
					"/visitor/v2/%1$s/apps/%2$s/presence",
					ChatUtils.getScreenName(), this.appId);

			URL url = new URL(requestUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con = ChatUtils.prepareConnection(con);
			con.setConnectTimeout(30000);//30 seconds
			con.setReadTimeout(30000);//30 seconds
			con.setInstanceFollowRedirects(true);
			con.setRequestMethod("GET");
			// Any other status code goes to the else branch, which leaves the cached statuses and
			// embedstatus untouched.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// read the response
				StringBuilder response = new StringBuilder();

				is = con.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line = null;
				// Lines are appended with no separator, which is enough for the JSON parser.
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				Hashtable<String, Object> channel = new Hashtable<String, Object>();

				SharedPreferences preferences = AppUtils.getPreferences();
				ArrayList<Hashtable<String, String>> cachedDepartments = new ArrayList<Hashtable<String, String>>();

				// The previously saved channel is the base to patch; with no saved channel,
				// channel and the department list start empty.
				if (preferences != null) {
					String liveChannelStr = preferences.getString("android_channel", null);
					if (liveChannelStr != null) {
						channel = (Hashtable<String, Object>) JsonParser.parse(liveChannelStr);

						if (channel != null) {
							cachedDepartments = (ArrayList<Hashtable<String, String>>) channel.get("departments");
						}
					}
				}

				Hashtable<String, Object> result = (Hashtable<String, Object>) JsonParser.parse(response.toString());

				boolean embedstatus = false;
				// Only a body shaped like {"data":{"departments":[...]}} changes anything;
				// otherwise embedstatus stays false and the cached list is stored back unchanged.
				if ((result != null) && (result.containsKey("data")) &&
						(((Hashtable<String, Object>) result.get("data")).containsKey("departments"))) {
					ArrayList<Hashtable<String, String>> serverDepartments = (ArrayList<Hashtable<String, String>>) ((Hashtable<String, Object>) result
							.get("data")).get("departments");

					if (serverDepartments != null) {
						for (int i = 0; i < serverDepartments.size(); i++) {
							Hashtable<String, String> dept = serverDepartments.get(i);
							if (dept.containsKey("status")) {
								final String status = ChatUtils.asString(dept.get("status"));
								// For example, a server list [{id 7, available}, {id 9, offline}]
								// sets embedstatus true from department 7, even if 7 is not in the
								// cache.
								if (status.equalsIgnoreCase("available")) {
									embedstatus = true;
								}

								String departmentId = ChatUtils.asString(dept.get("id"));
								// Ids are compared case-insensitively and only the first cached
								// match is updated; cached departments the server omits keep their
								// old status.
								for (int j = 0; j < cachedDepartments.size(); j++) {
									Hashtable<String, String> dep = cachedDepartments.get(j);
									if (departmentId.equalsIgnoreCase(ChatUtils.asString(dep.get("id")))) {
										dep.put("status", status);
										cachedDepartments.set(j, dep);
										break;
									}
								}
							}
						}
					}
				}
				// Departments the server returns but the cache lacks are never added, so this list
				// only ever holds already-known departments.
				channel.put("departments", cachedDepartments);

				if (preferences != null) {
					SharedPreferences.Editor prefEditor = preferences.edit();
					// The flag and the patched channel go into the same editor and are applied
					// together.
					prefEditor.putBoolean("embedstatus", embedstatus);
					prefEditor.putString("android_channel", JsonParser.toJson(channel));
					prefEditor.apply();
				}
				if (this.departmentListener != null) {
					ArrayList<Department> departments = new ArrayList<Department>();

					// The listener's departments are built after the patched channel is stored.
					ArrayList<Agent> agentList = DepartmentUtils.filterDepartments(false, null);
					if ((agentList != null) && (agentList.size() > 0)) {
						for (int i = 0; i < agentList.size(); i++) {
							Agent agent = agentList.get(i);
							Department department = new Department(agent.getId(), agent.getName(), agent.isReady());
							departments.add(department);
						}
					}

					if (preferences != null) {
						SharedPreferences.Editor prefEditor = preferences.edit();
						// Records when the department list was last delivered to a listener.
						prefEditor.putLong("DEPARTMENT_API_TIME", Clock.now());
						prefEditor.apply();
					}
					this.departmentListener.onSuccess(departments);
				}
				// The broadcast and the handler event below run only after a 200 response.
				Intent intent = new Intent("receivelivechat");
				intent.putExtra("message", "appstatus");

				LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);
				try {
					final boolean finalEmbedstatus = embedstatus;
					// The listener event is posted to the SDK handler, so it runs outside this
					// background thread; the flag is copied into a final local for the inner
					// class.
					ChatSdk.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								String event = finalEmbedstatus ? "OPERATOR_ONLINE" : "OPERATOR_OFFLINE";
								ChatUtils.triggerListener(event, null, null);
							} catch (Exception e) {
								ChatUtils.logError(e);
							}
						}
					});

				} catch (Exception e) {
					ChatUtils.logError(e);
				}
			} else {
				if (this.departmentListener != null) {
					ArrayList<Department> departments = new ArrayList<Department>();

					ArrayList<Agent> agentList = DepartmentUtils.filterDepartments(false, null);
					if ((agentList != null) && (agentList.size() > 0)) {
						for (int i = 0; i < agentList.size(); i++) {
							Agent agent = agentList.get(i);
							Department department = new Department(agent.getId(), agent.getName(), agent.isReady());
							departments.add(department);
						}
					}
					SharedPreferences preferences = AppUtils.getPreferences();
					if (preferences != null) {
						SharedPreferences.Editor prefEditor = preferences.edit();
						prefEditor.putLong("DEPARTMENT_API_TIME", Clock.now());
						prefEditor.apply();
					}
					this.departmentListener.onSuccess(departments);
				}
			}
		} catch (Exception e) {
			ChatUtils.logError(e);
			// Out of reach, the listener gets the cached departments as on a non-200 response.
			if (e instanceof IOException && this.departmentListener != null) {
				ArrayList<Department> departments = new ArrayList<Department>();
				// Unlike the other two listener paths, this one does not write
				// DEPARTMENT_API_TIME.
				for (Agent agent : DepartmentUtils.filterDepartments(false, null)) {
					departments.add(new Department(agent.getId(), agent.getName(), agent.isReady()));
				}
				this.departmentListener.onSuccess(departments);
			}
		} finally {
			// Only the successful path opens the stream, so this close is skipped on non-200 or
			// early failures.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					ChatUtils.logError(e);
				}
			}
		}
	}
}

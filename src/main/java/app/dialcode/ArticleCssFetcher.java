/*
 * Downloads the Android article stylesheet for one theme from the configured server on its own
 * thread and caches it in the app's shared preferences under "article_css". The reply is read line
 * by line into one string. Only a 200 reply with non-blank text replaces the stored value; any
 * other outcome leaves the previously stored stylesheet in place.
 */
package app.dialcode;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.common.AppUtils;
import config.ServerConfig;

public class ArticleCssFetcher extends Thread {

    private String themeId;

    public ArticleCssFetcher(String themeId) {
        this.themeId = themeId;
    }

    @Override
    public void run() {
        BufferedReader br;
        InputStream is = null;
        // The theme id fills %1$s, so theme "t1" gives the path
        // "/css/t1/styles/androidarticle.css" after the server URL.
        String urlFormat = ServerConfig.getServerUrl() + "/css/%1$s/styles/androidarticle.css";
        try {

            URL url = new URL(String.format(urlFormat, themeId));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection = ChatUtils.prepareConnection(connection);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            String line;
            String css = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                while ((line = br.readLine()) != null) {
                    // readLine strips line terminators, so the stored CSS has its lines joined
                    // with no breaks between them.
                    css += line;
                }
                if (css.trim().length() > 0) {
                    SharedPreferences.Editor editor = AppUtils.getPreferences().edit();
                    editor.putString("article_css", css.trim());
                    editor.apply();
                }
            }
        } catch (Exception e) {
            // Network and read failures are only logged, and nothing is written to preferences.
            ChatUtils.logException(e);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}

/*
 * Stand-in for Umeng's online config SDK (not served by any registry here). The online config
 * server is a local properties file, its path the system property umeng.onlineconfig.file; an
 * update keeps its parameters in the app's shared preferences.
 */
package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class OnlineConfigAgent {
    private static final OnlineConfigAgent instance = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE);
    }

    public void updateOnlineConfig(Context context) {
        Properties params = new Properties();
        String path = System.getProperty("umeng.onlineconfig.file", "stubs/sdk/com/umeng/onlineconfig/online_config.properties");
        // The file is read synchronously on the calling thread, while the Umeng SDK fetches these
        // parameters from its server in the background.
        try (Reader reader = new FileReader(path)) {
            params.load(reader);
        } catch (IOException e) {
            return;
        }
        SharedPreferences.Editor editor = preferences(context).edit().clear();
        for (String key : params.stringPropertyNames()) {
            editor.putString(key, params.getProperty(key));
        }
        editor.apply();
    }

    public String getConfigParams(Context context, String key) {
        return preferences(context).getString(key, "");
    }
}

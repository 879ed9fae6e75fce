// Host app stand-in (the host IPTV app is a host program, not rebuilt): a plain activity that
// shows the project's layout, lets OTT FÁCIL take over its login form, checks the user against its
// data file (ott.facil.data/host.json), fills the host data the app reads by reflection and its own
// settings (hidden folders, parental unlock), binds the home into main_vp, and forwards keys and
// lifecycle the way the real host calls the app's statics.
package org.bitspark.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zeppplay.ott.facil.R;

import org.bitspark.android.beans.ChannelBean;
import org.bitspark.android.beans.GroupBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;

import ott.vlc.EasyBrand;
import ott.vlc.EasyGuard;
import ott.vlc.EasyHome;
import ott.vlc.EasyLoginPanel;
import ott.vlc.EasyPlayback;
import ott.vlc.EasyUpdates;
import ott.vlc.TopMenuFocus;
import ott.vlc.TopNav43;

public class Spark extends Activity {
    /** Parental unlock of the live TV folders. */
    public static boolean o1;

    /** The host's channel list adapter; group -5 is favourites. */
    public static final class Groups extends ArrayAdapter<String> {
        public int group;

        Groups(Context context) { super(context, android.R.layout.simple_list_item_1, new ArrayList<String>()); }
    }

    /** The host's live player helper: j0 plays a channel. */
    public final class Channels {
        public void j0(ChannelBean bean) {
            startActivity(player(Spark.this, bean));
        }
    }

    public final Channels I = new Channels();
    public ListView X;
    /** How many times the host was asked to stop the stream it opened. */
    public int stops;

    public static JSONObject data() throws Exception {
        File file = new File(System.getProperty("ott.facil.data", "stubs/data"), "host.json");
        return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The playable address of a channel or title: its first source, on the stand-in server. */
    public static String stream(ChannelBean bean) {
        String source = bean.getSources().get(0);
        return source.startsWith("/") ? System.getProperty("ott.facil.server", "") + source : source;
    }

    public static Intent player(Context context, ChannelBean bean) {
        return new Intent().setClassName(context, "ott.vlc.PlayerActivity")
                .putExtra("url", stream(bean)).putExtra("title", bean.getName().getInit())
                .putExtra("ua", b.m);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.spark_main);
        X = findViewById(R.id.group_listview);
        X.setAdapter(new Groups(this));
        ViewGroup bar = findViewById(R.id.main_rb);
        for (int i = 0; i < bar.getChildCount(); i++) TopNav43.background(bar.getChildAt(i), android.R.color.transparent);
        TopMenuFocus.bind(this);
        findViewWithTag("favorites").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((Groups) X.getAdapter()).group = -5;
                ((RadioButton) findViewById(R.id.rb_menu)).setChecked(true);
            }
        });
        findViewById(R.id.username_login_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { submit(); }
        });
        String saved = getSharedPreferences("host_session", MODE_PRIVATE).getString("user", "");
        if (!saved.isEmpty() && login(saved, null)) return;
        EasyBrand.login(findViewById(R.id.username_login_layout));
    }

    View findViewWithTag(String tag) { return getWindow().getDecorView().findViewWithTag(tag); }

    void submit() {
        String user = ((EditText) findViewById(R.id.et_username)).getText().toString();
        String password = ((EditText) findViewById(R.id.old_password)).getText().toString();
        if (login(user, password)) EasyLoginPanel.result(0, "");
        else EasyLoginPanel.result(1, "Usuario o contraseña incorrectos");
    }

    /** Checks the account (password null: a saved session) and fills the host data. */
    boolean login(String user, String password) {
        try {
            JSONObject data = data();
            JSONObject account = null;
            for (Object item : data.getJSONArray("accounts")) {
                JSONObject candidate = (JSONObject) item;
                if (candidate.getString("user").equals(user)
                        && (password == null || candidate.getString("password").equals(password))) account = candidate;
            }
            if (account == null) return false;
            v5.k session = new v5.k();
            session.user.user_name = user;
            session.user.expire_time = account.getString("expire_time");
            session.user.token = account.getString("token");
            session.service.enabledVoD = account.getBooleanValue("vod");
            v5.k.d = session;
            v5.o.g = new ArrayList<v5.o.Group>(data.getJSONArray("vod").toJavaList(v5.o.Group.class));
            load(data.getJSONArray("tv"));
            settings(data);
            getSharedPreferences("host_session", MODE_PRIVATE).edit().putString("user", user).commit();
            findViewById(R.id.username_login_layout).setVisibility(View.GONE);
            EasyHome.bind(findViewById(R.id.main_vp));
            return true;
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** The host's own settings from its data: the hidden folders (one id set per kind) and the parental unlock. */
    void settings(JSONObject data) {
        JSONObject hidden = data.getJSONObject("hidden");
        if (hidden != null) {
            SharedPreferences.Editor editor = getSharedPreferences("hidden_folders", MODE_PRIVATE).edit();
            for (String kind : hidden.keySet()) {
                editor.putStringSet(kind, new HashSet<String>(hidden.getJSONArray(kind).toJavaList(String.class)));
            }
            editor.commit();
        }
        o1 = data.getBooleanValue("unlocked");
    }

    static void load(JSONArray tv) {
        v5.e.d.clear();
        for (GroupBean group : tv.toJavaList(GroupBean.class)) v5.e.d.put(group.id, group);
    }

    /** Loads the channels when the host has none yet. */
    public void c0() {
        if (!v5.e.d.isEmpty() || v5.k.d == null) return;
        try { load(data().getJSONArray("tv")); } catch (Exception ignored) {}
    }

    /** Logout: forgets the session and its data, then the app restarts on an empty login. */
    public void g0() {
        getSharedPreferences("host_session", MODE_PRIVATE).edit().clear().commit();
        v5.k.d = null;
        v5.e.d.clear();
        v5.o.g = new ArrayList<v5.o.Group>();
        EasyBrand.restartAfterLogout(this);
    }

    /** Stops the stream the host opened; the stand-in plays nothing itself, so it only counts. */
    public void stopPlayback() {
        stops++;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (TopNav43.key(this, event) || EasyHome.key(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onResume() {
        super.onResume();
        EasyHome.resumed(this);
        EasyUpdates.resumed(this);
        EasyPlayback.returned(this);
    }

    @Override protected void onDestroy() {
        EasyHome.destroy(this);
        EasyGuard.destroy(this);
        EasyLoginPanel.destroy(this);
        EasyUpdates.destroy(this);
        TopNav43.destroy(this);
        super.onDestroy();
    }
}

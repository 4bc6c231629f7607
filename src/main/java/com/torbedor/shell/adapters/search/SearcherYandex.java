/*
 * Carries out Yandex search. Text search sends a custom searchWidget URI to an installed search
 * app whose version normalizes to at least YANDEX_SEARCH_NEW_BUILD, and otherwise opens the Yandex
 * search URL in a browser. Voice search configures SpeechKit once per instance. It then starts the
 * recognizer activity through ShellContext with REQUEST_VOICE_RECOGNIZED, so the result comes back
 * through the shell's activity result path.
 */
package com.torbedor.shell.adapters.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.shell.ShellContext;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.shell3d.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.yandex.speechkit.SpeechKit;
import ru.yandex.speechkit.gui.RecognizerActivity;

public class SearcherYandex implements Searcher {

    public static final String EXTRA_SHELL_CLID = "shell.clid";
    private static final String SEARCH_URI_TEMPLATE = "searchWidget://search/?source=%s";

    /**
     * Supplies the source parameter of the URI; an unmapped source formats as "source=null".
     */
    private static final Map<Integer, String> SOURCE_MAP = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(SearchAdapter.SOURCE_SEARCH_BTN, "sbutton");
        put(SearchAdapter.SOURCE_WIDGET, "widget");
    }});
    private static final Logger logger = Loggers.getLogger(SearcherYandex.class);
    private final Context context;

    /**
     * Compared against the value built by getAppVersionIntFromManifest, which is major digits
     * followed by two minor digits.
     */
    public static final int YANDEX_SEARCH_NEW_BUILD = 302;

    /**
     * Per instance, so a new SearcherYandex made by an engine switch configures again on its first
     * voice search.
     */
    boolean bSpeechKitConfigured = false;

    SearcherYandex(Context context){
        this.context = context;
    }

    @Override
    public int getSearchEngineCode() {
        return SearchAdapter.SEARCH_ENGINE_YANDEX;
    }

    @Override
    public String getSearchUrl() {
        return context.getString(R.string.yandexSearchUrl);
    }

    @Override
    public boolean isVoiceSearchEnabled() {
        return true;
    }

    @Override
    public void startTextSearch(int source) {
        logger.d("startTextSearch >>>");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(SEARCH_URI_TEMPLATE, SOURCE_MAP.get(source))));
        ResolveInfo searchApp = context.getPackageManager().resolveActivity(intent, 0);
        // resolveActivity returns null when no app handles the URI; a version lookup failure
        // yields 0, which also falls back to the browser.
        if (searchApp != null && getAppVersionIntFromManifest(context, searchApp.activityInfo.packageName) >= YANDEX_SEARCH_NEW_BUILD) {
            intent.putExtra(EXTRA_SHELL_CLID, context.getString(R.string.startup_clid));
        } else {
            // Without the search app, or with a build older than the one that takes this URI,
            // the search page opens in the browser.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getSearchUrl()));
        }
        // Needed because the context may not be an Activity, and Android requires a new task then.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        logger.d("startTextSearch <<<");
    }

    @Override
    public void startVoiceSearch() {
        logger.d("startVoiceRecognition >>>");
        if( !bSpeechKitConfigured ) {
            logger.d("configure");
            SpeechKit.getInstance().configure(this.context, "YOUR_SPEECHKIT_API_KEY");
            bSpeechKitConfigured = true;
        }
        Intent intent = new Intent(this.context, RecognizerActivity.class);
		intent.putExtra("ru.yandex.speechkit.language", "ru-RU");
		intent.putExtra("ru.yandex.speechkit.model", "general");

        ShellContext.getInstance().startActivityForResult(intent, ShellContext.RequestCode.REQUEST_VOICE_RECOGNIZED);
        logger.d("startVoiceRecognition <<<");
    }

    /**
     * Turns versionName into major digits plus exactly two following digits. For "3.02.1": '3' is
     * taken, '.' ends the major part, then '0' and '2' fill both slots, giving 302. Before the
     * first point, non-digits and '0' are skipped. After it, only digits count, so "3.0.2" also
     * gives 302.
     */
    private static int getAppVersionIntFromManifest(Context context, String packageName) {
        int iCode = 0;
        try {
            String appVersionAsStringCode = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            if (!TextUtils.isEmpty(appVersionAsStringCode)) {
                StringBuilder normalizedVersionCode = new StringBuilder();
                int iMaxVersionLength = 2;
                boolean bFirstPointTaken = false;
                for (int i = 0; i < appVersionAsStringCode.length() && iMaxVersionLength > 0; ++i) {
                    char ch = appVersionAsStringCode.charAt(i);
                    if (!bFirstPointTaken) {
                        if (Character.isDigit(ch) && ch != '0') {
                            normalizedVersionCode.append(ch);
                        } else if (ch == '.') {
                            bFirstPointTaken = true;
                        }
                    } else {
                        if (Character.isDigit(ch)) {
                            normalizedVersionCode.append(ch);
                            --iMaxVersionLength;
                        }
                    }
                }
                // Pads missing minor digits; "3.1" becomes "31" then "310".
                while (iMaxVersionLength-- > 0) {
                    normalizedVersionCode.append('0');
                }
                // Empty versionName leaves 0; any lookup or parse exception is logged and also
                // returns 0.
                iCode = Integer.parseInt(normalizedVersionCode.toString());
            }
        } catch (Exception e) {
            logger.w("Failed to get app version from manifest: " + e, e);
        }
        return iCode;
    }
}

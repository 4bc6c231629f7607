/*
 * Runs searches for one engine: text search opens the string from getSearchUrl in whatever app
 * views that URI, and voice search is handed to SpeechAdapter when a recognizer exists.
 */
package com.torbedor.shell.adapters.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.shell.adapters.SpeechAdapter;
import com.norvolin.shell3d.R;

/**
 * Google: text search opens the search page in the browser, voice search goes through the
 * platform's recognizer.
 */
public class SearcherGoogle implements Searcher {

    /**
     * Used both to read the URL string resource and to start the viewing activity; subclasses read
     * it too.
     */
    protected final Context context;

    SearcherGoogle(Context context) {
        this.context = context;
    }

    @Override
    public int getSearchEngineCode() {
        return SearchAdapter.SEARCH_ENGINE_GOOGLE;
    }

    @Override
    public String getSearchUrl() {
        return context.getString(R.string.googleSearchUrl);
    }

    @Override
    public boolean isVoiceSearchEnabled() {
        return SpeechAdapter.isRecognitionAvailable(context);
    }

    @Override
    public void startTextSearch(int source) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getSearchUrl()));
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context without a new task fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void startVoiceSearch() {
        SpeechAdapter.startRecognition();
    }
}

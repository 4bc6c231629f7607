package com.torbedor.shell.adapters.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.shell.adapters.SpeechAdapter;
import com.norvolin.shell3d.R;

/**
 * Bing: text search opens the search page in the browser, voice search goes through the
 * platform's recognizer.
 */
public class SearcherBing implements Searcher {

    private final Context context;

    SearcherBing(Context context) {
        this.context = context;
    }

    @Override
    public int getSearchEngineCode() {
        return SearchAdapter.SEARCH_ENGINE_BING;
    }

    @Override
    public String getSearchUrl() {
        return context.getString(R.string.bingSearchUrl);
    }

    @Override
    public boolean isVoiceSearchEnabled() {
        return SpeechAdapter.isRecognitionAvailable(context);
    }

    @Override
    public void startTextSearch(int source) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getSearchUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void startVoiceSearch() {
        SpeechAdapter.startRecognition();
    }
}

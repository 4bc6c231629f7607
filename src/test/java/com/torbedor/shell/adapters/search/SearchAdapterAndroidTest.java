/*
 * Shows Home in a chosen default locale and takes the search adapter from it, then checks four
 * things: the engine choice saved in default shared preferences under "SEARCH_ENGINE", the search
 * URLs, the intents that text search starts, and both voice search routes. start() can run again
 * within one test; it destroys the previous Home first, so the new adapter reads whatever earlier
 * steps saved. Engine callbacks are read straight from EngineRecorder, which setUp clears. The
 * default locale is captured when the test instance is built and restored in tearDown, so a locale
 * set here never leaks into other tests.
 */
package com.torbedor.shell.adapters.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;

import com.torbedor.shell.ShellContext;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import enginestub.EngineRecorder;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.gui.RecognizerActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchAdapterAndroidTest {

    private final Locale saved = Locale.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Home> home;

    @Before
    public void setUp() {
        EngineRecorder.clear();
    }

    @After
    public void tearDown() {
        home.pause().stop().destroy();
        Locale.setDefault(saved);
    }

    /** Opens Home, and so the adapters, in a phone of the given locale and returns the search adapter; a second call restarts them. */
    private SearchAdapter start(Locale locale) {
        Locale.setDefault(locale);
        // When there is an earlier Home, it is torn down before a new one is shown, so only one
        // set of adapters is alive at a time.
        if (home != null) {
            home.pause().stop().destroy();
        }
        home = ShownHome.show();
        return ShownHome.nativeCallbacks().getSearchAdapter();
    }

    private void installActivity(String pkg, String version, IntentFilter filter) {
        // The version name is what the Yandex text-search tests vary: with 3.02.1 the search app
        // is opened, and with 3.01 the browser URL is used instead.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void engineSettingStartsFromTheCountryAndSwitchesReachTheEngine() {
        SearchAdapter search = start(new Locale("ru", "RU"));
        // For ru-RU with nothing saved, the default engine is Yandex and the search URL is
        // Yandex's.
        assertEquals(SearchAdapter.SEARCH_ENGINE_YANDEX, search.getSearchEngine());
        assertTrue(search.isYandexCountry());
        assertEquals("https://yandex.ru/search/?text=", search.getSearchUrl());
        // Cleared so that only the callbacks caused by the two switches and the package broadcast
        // are counted.
        EngineRecorder.clear();

        search.setSearchEngine(SearchAdapter.SEARCH_ENGINE_BING);
        assertEquals("https://www.bing.com/search?q=", search.getSearchUrl());
        search.setSearchEngine(SearchAdapter.SEARCH_ENGINE_GOOGLE);
        assertEquals("https://www.google.com/search?q=", search.getSearchUrl());
        // With the Google engine and no recognizer installed, voice search is off.
        assertEquals(false, search.isVoiceSearchEnabled());

        // The platform's voice search arrives: the engine hears that voice search is now enabled.
        installActivity("com.google.android.voicesearch", "1.0", filter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null));
        // The broadcast makes the adapter look again; without it the newly installed recognizer
        // would go unnoticed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.voicesearch")));
        ShadowLooper.idleMainLooper();

        List<String> searchCalls = new ArrayList<String>(EngineRecorder.calls("onSearchEngineChanged("));
        searchCalls.addAll(EngineRecorder.calls("setVoiceSearchEnabled("));
        // One engine report per switch, Bing then Google, then the voice search report. The last
        // choice, Google, is what is saved.
        assertEquals(List.of("onSearchEngineChanged(2)", "onSearchEngineChanged(1)", "setVoiceSearchEnabled(true)"), searchCalls);
        assertEquals(SearchAdapter.SEARCH_ENGINE_GOOGLE, PreferenceManager.getDefaultSharedPreferences(app).getInt("SEARCH_ENGINE", -1));
    }

    @Test
    public void defaultEngineIsGoogleOutsideYandexCountriesAndASavedYandexChoiceFollows() {
        // A saved Yandex choice does not survive a start in the UK: the adapter falls back to
        // Google and writes Google back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SEARCH_ENGINE", SearchAdapter.SEARCH_ENGINE_YANDEX).commit();
        SearchAdapter search = start(Locale.UK);
        assertEquals(SearchAdapter.SEARCH_ENGINE_GOOGLE, search.getSearchEngine());
        assertEquals(SearchAdapter.SEARCH_ENGINE_GOOGLE, PreferenceManager.getDefaultSharedPreferences(app).getInt("SEARCH_ENGINE", -1));

        // A chosen Bing stays; an unknown code leaves it and reports it.
        search.setSearchEngine(SearchAdapter.SEARCH_ENGINE_BING);
        search = start(Locale.UK);
        assertEquals(SearchAdapter.SEARCH_ENGINE_BING, search.getSearchEngine());
        search.setSearchEngine(7);
        assertEquals(SearchAdapter.SEARCH_ENGINE_BING, search.getSearchEngine());
        // Only the switch to Bing produced a report; the restart and the unknown code added none.
        assertEquals(List.of("onSearchEngineChanged(2)"), EngineRecorder.calls("onSearchEngineChanged("));

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // With preferences cleared, a UK start picks Google again.
        assertEquals(SearchAdapter.SEARCH_ENGINE_GOOGLE, start(Locale.UK).getSearchEngine());
    }

    @Test
    public void textSearchOpensEachEngineFromTheSearchButtonAndTheWidget() {
        SearchAdapter search = start(new Locale("ru", "RU"));
        installActivity("test.search", "3.02.1", filter(Intent.ACTION_VIEW, "searchWidget"));

        search.startTextSearch(SearchAdapter.SOURCE_SEARCH_BTN);
        Intent intent = nextStarted();
        // The search button opens the search app's own scheme with source=sbutton and a clid extra
        // of "0".
        assertEquals(Uri.parse("searchWidget://search/?source=sbutton"), intent.getData());
        assertEquals("0", intent.getStringExtra(SearcherYandex.EXTRA_SHELL_CLID));
        search.startTextSearch(SearchAdapter.SOURCE_WIDGET);
        assertEquals(Uri.parse("searchWidget://search/?source=widget"), nextStarted().getData());

        search.setSearchEngine(SearchAdapter.SEARCH_ENGINE_GOOGLE);
        search.startTextSearch(SearchAdapter.SOURCE_WIDGET);
        // Google and Bing open their base search URL with an empty query.
        assertEquals(Uri.parse("https://www.google.com/search?q="), nextStarted().getData());
        search.setSearchEngine(SearchAdapter.SEARCH_ENGINE_BING);
        search.startTextSearch(SearchAdapter.SOURCE_SEARCH_BTN);
        assertEquals(Uri.parse("https://www.bing.com/search?q="), nextStarted().getData());

        search.startTextSearch(5);
        // An unknown source starts no activity at all.
        assertNull(nextStarted());
    }

    @Test
    public void yandexTextSearchFallsBackToTheBrowserWithAnOldSearchApp() {
        SearchAdapter search = start(new Locale("ru", "RU"));
        installActivity("test.search", "3.01", filter(Intent.ACTION_VIEW, "searchWidget"));

        search.startTextSearch(SearchAdapter.SOURCE_SEARCH_BTN);
        Intent intent = nextStarted();
        assertEquals(Uri.parse("https://yandex.ru/search/?text="), intent.getData());
        // The fallback opens the Yandex search URL and carries no clid extra.
        assertNull(intent.getStringExtra(SearcherYandex.EXTRA_SHELL_CLID));
    }

    @Test
    public void yandexVoiceSearchReturnsTheSpokenPhraseToTheEngine() {
        SearchAdapter search = start(new Locale("ru", "RU"));
        search.startVoiceSearch();
        ShadowActivity.IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        // With Yandex, voice search asks for a result under REQUEST_VOICE_RECOGNIZED.
        assertEquals(ShellContext.RequestCode.REQUEST_VOICE_RECOGNIZED, request.requestCode);

        Recognizer.speak("weather in moscow");
        // The recognizer screen is built from the requested intent. Three seconds of main-looper
        // time let it recognise the phrase given to speak and finish.
        ActivityController<RecognizerActivity> screen = Robolectric.buildActivity(RecognizerActivity.class, request.intent).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        RecognizerActivity activity = screen.get();
        assertTrue(activity.isFinishing());

        // The screen's result is handed to Home as the platform would deliver it.
        shadowOf(home.get()).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(List.of("onRecognitionDone(weather in moscow)"), EngineRecorder.calls("onRecognitionDone("));
    }

    @Test
    public void voiceSearchThroughThePlatformRecognizerEndsInTheSpeechAdapter() {
        SearchAdapter search = start(new Locale("ru", "RU"));
        search.setSearchEngine(SearchAdapter.SEARCH_ENGINE_GOOGLE);
        search.startVoiceSearch();
        ShadowActivity.IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        // With Google, voice search instead starts the platform recognizer under
        // REQUEST_SPEECH_ADAPTER.
        assertEquals(ShellContext.RequestCode.REQUEST_SPEECH_ADAPTER, request.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());

        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(List.of("cinema near me", "cinema"))));
        // Only the first phrase in the results list is passed on to the engine.
        assertEquals(List.of("onRecognitionComplete(true, cinema near me)"), EngineRecorder.calls("onRecognitionComplete("));
    }
}

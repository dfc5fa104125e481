package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static com.zenlario.risaleinur.TestSupport.message;
import static com.zenlario.risaleinur.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import retrofit2.Retrofit;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Job 10: the reader's lookup of a selected word, in the local dictionary or through the translator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    @Before
    public void setUp() {
        TestSupport.prepare();
    }

    /** App language TR: a TR and an EN word from the local dictionary, the popup's buttons, a miss of each. */
    @Test
    public void selectedWordsWithTurkishAppLanguage() throws Exception {
        setAppLanguage("tr");
        BookMergedWebReadActivity reader = openReader(1, "sozleren");

        assertEquals("KİTAP: \u202a\n1. Yazılı ya da basılı sayfaların bir araya getirildiği eser.\n"
                + "2. Kutsal kitap; indirilmiş söz.", lookUp(reader, "kitap", "TR"));

        select(reader, "heart", "EN");
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("HEART: \u202a\n1. The organ that moves the blood.\n2. The seat of feeling.", message(popup));
        // listen: the word goes to the speech host in its own language
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        popup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        MediaPlayer player = (MediaPlayer) field(field(reader, "googleTranslator"), "ttsPlayer");
        assertEquals(DataSource.toDataSource(reader, Uri.parse(
                "https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob&q=heart&tl=en")),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // translate: the popup closes and the stand-in's meanings follow, numbered
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(popup.isShowing());
        assertEquals("HEART: \u202a\n1. kalp\n2. kalp\n3. gönül\n\n(Google Translate)", awaitPopup(popup));
        ShadowDialog.getLatestDialog().dismiss();

        // a Turkish word with no entry; an English word with no entry goes to the translator
        assertEquals("PENCERE: \u202a-", lookUp(reader, "pencere", "TR"));
        assertEquals("TREE: \u202aağaç\n\n(Google Translate)", lookUp(reader, "tree", "EN"));
    }

    /** App language EN: an EN word from the local dictionary. */
    @Test
    public void selectedEnglishWordWithEnglishAppLanguage() throws Exception {
        BookMergedWebReadActivity reader = openReader(1, "sozleren");
        assertEquals("LIGHT: \u202a\n1. What makes things visible.\n2. Not heavy.", lookUp(reader, "light", "EN"));
    }

    /** Issue 4: an Arabic word, which no local dictionary covers, is translated by the stand-in. */
    @Test
    public void selectedArabicWordGoesToTranslator() throws Exception {
        setAppLanguage("tr");
        BookMergedWebReadActivity reader = openReader(2, "sozlerar");
        assertEquals("قلب: \u202a\n1. kalp\n2. kalp\n3. gönül\n\n(Google Translate)", lookUp(reader, "قلب", "AR"));
    }

    /** An answer with no translation reaches the failure callback, not the success one. */
    @Test
    public void emptyTranslatorAnswerReportsFailure() throws Exception {
        assertEquals("fail", translate(new GoogleTranslatorV2(), ""));
    }

    /** An answer with an error status reaches the failure callback. */
    @Test
    public void errorStatusReportsFailure() throws Exception {
        GoogleTranslatorV2 translator = new GoogleTranslatorV2();
        // the speech host serves no translations: it answers 404
        translator.translateApiService = new Retrofit.Builder().baseUrl("https://translate.google.com").build()
                .create(GoogleTranslatorV2.GoogleTranslateApiService.class);
        assertEquals("fail", translate(translator, "kalp"));
    }

    /** A word too long for one speech request (as in a language written without spaces) is spoken in parts. */
    @Test
    public void overlongWordIsSpokenInParts() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        GoogleTranslatorV2 translator = new GoogleTranslatorV2();
        String word = "語".repeat(250);
        translator.playTTS(word, "ja", RuntimeEnvironment.getApplication());
        assertEquals(speech(translator, word.substring(0, 198), "ja"), shadowOf(translator.ttsPlayer).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(speech(translator, word.substring(198) + " ", "ja"), shadowOf(translator.ttsPlayer).getDataSource());
    }

    /** A short text played while a long one is still playing ends alone. */
    @Test
    public void shortSpeechAfterLongOneEndsAlone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        GoogleTranslatorV2 translator = new GoogleTranslatorV2();
        translator.playTTS("kalp ".repeat(50), "tr", RuntimeEnvironment.getApplication());
        idle();
        translator.playTTS("gönül", "tr", RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(speech(translator, "gönül", "tr"), shadowOf(translator.ttsPlayer).getDataSource());
        assertFalse(translator.ttsPlayer.isPlaying());
    }

    /** The translator's result for query from tr to en: "fail" or "success" and the translations. */
    static String translate(GoogleTranslatorV2 translator, String query) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        translator.translate(query, "tr", "en", new GoogleTranslatorV2.GoogleTranslatorV2ResponseListener() {
            @Override
            public void onTranslateSuccess(String word, String sl, String tl, List<String> translated) {
                result.set("success " + translated);
            }

            @Override
            public void onTranslateFail() {
                result.set("fail");
            }
        });
        TestSupport.idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** The speech source the player is given for text in language tl. */
    static DataSource speech(GoogleTranslatorV2 translator, String text, String tl) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(translator.GOOGLE_TTS_BASE_URL)
                .buildUpon().appendQueryParameter("q", text).appendQueryParameter("tl", tl).build());
    }

    static void setAppLanguage(String code) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .edit().putString("appLanguage", code).commit();
    }

    /** The reader of the shelf's first book as the app opens it; the book started is bookId. */
    static BookMergedWebReadActivity openReader(int shelf, String bookId) throws Exception {
        BookMergedWebReadActivity reader = TestSupport.openReader(shelf, shelf + 1);
        assertEquals(bookId, reader.getIntent().getStringExtra("bookId"));
        return reader;
    }

    /** The page's part: the script reports a selected word with its language code. */
    static void select(BookMergedWebReadActivity reader, String word, String lang) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        page(reader, "receiveSelectedText", word, "FLAG_ACTIONMODEBUGFIX", lang);
        awaitPopup(before);
    }

    /** Selects a word; returns the popup's text and closes it. */
    static String lookUp(BookMergedWebReadActivity reader, String word, String lang) throws Exception {
        select(reader, word, lang);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.dismiss();
        return message(popup);
    }

    /** Waits for a dialog other than before to show; returns its text. */
    static String awaitPopup(Dialog before) throws Exception {
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return message(ShadowDialog.getLatestDialog());
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}

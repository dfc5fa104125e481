/*
 * Robolectric tests drive the audiobook flows through real activities: the download screen's book
 * and language lists, the files it writes, deletion and a cancelled transfer, and then playback of
 * the downloaded files in the reader. Before each test, setUp runs TestSupport.prepare(), mounts
 * emulated storage and reports every media source as 1000 ms long, so the playback position checks
 * rest on that length. Static helpers locate screens and rows. open waits for the fetched book
 * list, languages returns the language dialog's list, row forces a layout so view holders exist,
 * and tick advances the main looper. The playing JcPlayerManager is read by reflection from the
 * reader's private manager field.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static com.zenlario.risaleinur.TestSupport.message;
import static com.zenlario.risaleinur.TestSupport.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.jean.jcplayer.JcPlayerManager;
import com.warkiz.widget.IndicatorSeekBar;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.activity.DownloadFilesActivity;
import com.zenlario.risaleinur.activity.MainActivity;
import com.zenlario.risaleinur.model.AudioBook;
import com.zenlario.risaleinur.model.AudioBookDownloadMeta;
import com.zenlario.risaleinur.service.AudioBookFilesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** Audiobooks: the download screen (job 20) with the stand-in server's files, and playback in the reader (job 13). */
@RunWith(RobolectricTestRunner.class)
public class AudioBookTest {

    /**
     * Runs before each test, so every test sees mounted storage and the same one-second media
     * length.
     */
    @Before
    public void setUp() {
        TestSupport.prepare();
        // a phone: storage mounted, no card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Emulated storage with no removable card, so audiobooks land under the app's external
        // files folder that dir() builds.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // the served WAVs last 1 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Job 20: bottom bar -> books by common id -> a book's languages -> download, delete; a cancelled download. */
    @Test
    public void downloadScreenDownloadsDeletesAndCancels() throws Exception {
        // setup() takes the activity through create, start and resume, so the bottom bar exists
        // and can take the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottomaction_downloadaudio).performClick();
        // The click only records a start intent, and open builds the download screen from it and
        // waits until its list is filled.
        DownloadFilesActivity activity = open(shadowOf(main).getNextStartedActivity());
        RecyclerView books = activity.findViewById(R.id.audioBooksNamesRV);
        List<String> names = texts(books, R.id.audioBookNameTV);
        // The list order is not asserted, only that exactly these two common books are offered.
        assertEquals(2, names.size());
        assertTrue(names.containsAll(Arrays.asList("The Words", "The Flashes")));
        // The row is looked up by name because the two books may come in either order.
        row(books, names.indexOf("The Words")).findViewById(R.id.downloadAudioBookButton).performClick();

        // languages also checks that the dialog's title is this book's name before it returns the
        // rows.
        RecyclerView langs = languages(activity, "The Words");
        assertEquals(Arrays.asList("Turkish", "English"), texts(langs, R.id.audioBookLangTV));
        assertEquals(Arrays.asList("Available to download", "Available to download"), texts(langs, R.id.audioBookFoundTV));
        // Row 0 is Turkish, and download waits until the row reads "Downloaded".
        download(langs, 0);
        // the Turkish audiobooks of a common book share a folder: the files once, a checkpoints file each
        File folder = new File(dir(), "sozler_TR");
        // Sorted so the check does not depend on the order File.list returns: three audio parts
        // plus one prefixed checkpoints file per Turkish unique id.
        assertEquals(Arrays.asList("sozler-tr-0.wav", "sozler-tr-1.wav", "sozler-tr-2.wav",
                "sozlerar_TR__audioBook-checkpoints.json", "sozleren_TR__audioBook-checkpoints.json"), sorted(folder));
        // A byte-for-byte comparison with the served part shows the transfer writes the content
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/drive/audio-part-1.wav").toPath()),
                Files.readAllBytes(new File(folder, "sozler-tr-1.wav").toPath()));
        // sozlerar_TR resolves to the same sozler_TR folder, so it counts as found after this
        // download.
        assertTrue(AudioBookFilesService.isAudioBookFilesFound("sozlerar_TR"));

        // Deleting one Turkish row removes the whole shared folder, together with the other book's
        // checkpoints file.
        row(langs, 0).findViewById(R.id.deleteAudioBookButton).performClick();
        assertFalse(folder.exists());
        assertEquals("Available to download", texts(langs, R.id.audioBookFoundTV).get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Deleted : Turkish"));

        // cancel on the progress dialog before the transfer: no file gets its final name
        List<Runnable> started = new ArrayList<>();
        // The AsyncTask's runnable is queued here instead of run, so the cancel below happens
        // before any transfer begins.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        row(langs, 1).findViewById(R.id.downloadAudioBookButton).performClick();
        // The progress dialog's negative button is the cancel.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The queued task runs on its own thread, so the test's main looper stays free for
        // idleUntil to process what the task posts.
        new Thread(started.get(0)).start();
        TestSupport.idleUntil(() -> "Cancel".equals(ShadowToast.getTextOfLatestToast()));
        // Any file that was written still carries the _TEMP suffix; sorted needs the folder to
        // exist.
        for (String name : sorted(new File(dir(), "sozleren_EN"))) {
            assertTrue(name, name.endsWith("_TEMP"));
        }
        // After the cancel, the English row still offers the download.
        assertEquals("Available to download", texts(langs, R.id.audioBookFoundTV).get(1));
    }

    /** A failed list fetch (here the server is not trusted) shows the connection error; OK closes the screen. */
    @Test
    public void failedListFetchShowsConnectionErrorAndCloses() throws Exception {
        // The default factory is saved so the finally block can restore it; later tests in the
        // same JVM would otherwise fail every HTTPS fetch.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A TLS context given an empty trust manager array accepts no server certificate, so the
        // list fetch fails its handshake.
        ssl.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        DownloadFilesActivity activity;
        try {
            activity = Robolectric.buildActivity(DownloadFilesActivity.class).setup().get();
            // The activity is built and the wait runs inside the try, so the default factory is
            // restored even if the wait throws.
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        // The failed fetch shows the connectionerror string as the dialog message.
        assertEquals(activity.getString(R.string.connectionerror), message(ShadowDialog.getLatestDialog()));
        // The positive button finishes the download screen.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Job 13: side menu -> tutorial ("don't show again"), language; without files the offer opens the
     * download screen at the book's languages (job 20); with them playback starts at the current
     * paragraph's checkpoint, follows paragraphs and sections, pauses, takes speed, pitch and repeat.
     */
    @Test
    public void readerPlaysAudiobookParagraphByParagraph() throws Exception {
        // The reader starts at prg-2 of section 0, with prg-3 reported as that section's last
        // paragraph.
        BookMergedWebReadActivity reader = openReader();
        WebView web = reader.findViewById(R.id.mergedWebView);
        // The first time the audiobook card is opened, the tutorial dialog shows before the
        // language choice.
        audiobookMenu(reader);
        click(((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("audiotutdialog")).getDialog(),
                DialogInterface.BUTTON_NEGATIVE);
        // Position 1 is English, and with no English files the reader offers the download instead
        // of playing.
        chooseLanguage(1);
        assertEquals(reader.getString(R.string.audiomissing), message(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The offer's positive button starts the download screen with the reader's unique book id,
        // which selects the book's languages there.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals("sozleren_EN", intent.getStringExtra("uniqueBookId"));
        // The download screen is built from that intent, and its English row (position 1) is
        // downloaded while the reader stays alive.
        download(languages(open(intent), "The Words"), 1);

        audiobookMenu(reader);
        // The second time, the tutorial fragment is absent because of the earlier choice.
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("audiotutdialog"));
        // Now the English files exist, so choosing the language starts playback instead of the
        // offer.
        chooseLanguage(1);
        // prg-2 is the third checkpoint of the first file: 440-660 ms
        MediaPlayer player = player(reader).getMediaPlayer();
        // Playback starts in the first audio file of the English folder.
        assertTrue(player(reader).getCurrentAudio().getPath().endsWith("/sozleren_EN/sozleren-en-0.wav"));
        assertTrue(player.isPlaying());
        // The start position falls inside prg-2's checkpoint, so playback begins at the current
        // paragraph and not at the file's start.
        assertTrue(player.getCurrentPosition() >= 440 && player.getCurrentPosition() < 660);
        // Starting playback also shows the settings dialog, and its positive button dismisses it
        // before the ticks.
        click(settings(reader), DialogInterface.BUTTON_POSITIVE);

        // Running past prg-2's end at 660 ms moves the reader to paragraph 3.
        tick();
        assertEquals(3, reader.currentParagraph);
        // Each paragraph change scrolls the page through JavaScript to the new anchor.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("scrollToAnchor('prg-3'"));
        // Two more ticks run past the end of prg-3, which openReader reported as section 0's last
        // paragraph.
        tick();
        tick();
        // past prg-3, the last paragraph of section 0, section 1 is loaded at prg-4
        assertEquals(4, reader.currentParagraph);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/sozleren/sozleren-section-1.html"));
        // The load of section 1 is finished by hand, and the page's reports follow: the section's
        // last paragraph, then the scroll to prg-4.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        page(reader, "receiveLastPrgOfSection", "prg-7");
        page(reader, "scrollFinished", "prg-4", "prg-3", 0, "page-3");
        // prg-4 is the first checkpoint of the second file, so playback switches files and starts
        // at 0.
        assertTrue(player(reader).getCurrentAudio().getPath().endsWith("sozleren-en-1.wav"));
        // The player is read again after the file change, so the checks below act on the one now
        // playing.
        player = player(reader).getMediaPlayer();
        assertEquals(0, player.getCurrentPosition());

        // The play/pause button toggles the same player in both directions.
        reader.findViewById(R.id.audioPlayPauseFAB).performClick();
        assertFalse(player.isPlaying());
        reader.findViewById(R.id.audioPlayPauseFAB).performClick();
        assertTrue(player.isPlaying());

        // the settings button pauses; a new speed resumes
        reader.findViewById(R.id.audioSettingsFAB).performClick();
        // Lets the settings dialog show and the pause take effect before the check.
        idle();
        assertFalse(player.isPlaying());
        ((IndicatorSeekBar) settings(reader).findViewById(R.id.repeatSeekBar)).setProgress(2);
        ((IndicatorSeekBar) settings(reader).findViewById(R.id.speedSeekBar)).setProgress(1.5f);
        ((IndicatorSeekBar) settings(reader).findViewById(R.id.toneSeekBar)).setProgress(1.2f);
        // Setting the speed resumes playback, as the comment above states.
        assertTrue(player.isPlaying());
        // The seek bar values reach PlaybackParams unchanged: a speed of 1.5 and a pitch of 1.2.
        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(1.2f, player.getPlaybackParams().getPitch(), 0.001f);
        // repeat 2: the end of prg-4 goes back to its start once before prg-5
        tick();
        assertEquals(4, reader.currentParagraph);
        // A position under 150 ms means the player jumped back to prg-4's start at 0 at the
        // paragraph's end.
        assertTrue(player.getCurrentPosition() < 150);
        // Two more ticks finish the repeated pass, so the reader moves to prg-5.
        tick();
        tick();
        assertEquals(5, reader.currentParagraph);
    }

    /** AudioBookFilesService: folder and checkpoints names, when files count as found; size labels. */
    @Test
    public void audioBookFilesRules() throws Exception {
        // Folder paths end with a slash, so the expected values are built from the root plus "/".
        String root = dir() + "/";
        // The Turkish unique id sozlerar_TR resolves to the shared sozler_TR folder, while
        // sozleren_EN keeps its own name.
        assertEquals(root + "sozler_TR/", AudioBookFilesService.getAudioBookFolderPath("sozlerar_TR", false));
        assertEquals(root + "sozleren_EN/", AudioBookFilesService.getAudioBookFolderPath("sozleren_EN", false));
        // With the second argument true, this id gives null.
        assertNull(AudioBookFilesService.getAudioBookFolderPath("sozleren_EN", true));
        assertEquals("audioBook-checkpoints.json", AudioBookFilesService.getAudiobookCheckpointsFilename("sozleren_EN"));

        File folder = new File(root, "lemalaren_EN");
        // With no folder, nothing is found.
        assertFalse(AudioBookFilesService.isAudioBookFilesFound("lemalaren_EN"));
        folder.mkdirs();
        // The checkpoints list a.wav twice and b.ogg once, and files count as found only when
        // every listed src exists in the folder.
        Files.write(new File(folder, "audioBook-checkpoints.json").toPath(),
                "[{\"src\":\"a.wav\"},{\"src\":\"a.wav\"},{\"src\":\"b.ogg\"}]".getBytes());
        Files.write(new File(folder, "a.wav").toPath(), new byte[1]);
        // a.wav alone is not enough while b.ogg is missing, even though it covers two of the three
        // entries.
        assertFalse(AudioBookFilesService.isAudioBookFilesFound("lemalaren_EN"));
        Files.write(new File(folder, "b.ogg").toPath(), new byte[1]);
        assertTrue(AudioBookFilesService.isAudioBookFilesFound("lemalaren_EN"));

        // Inputs are in MB; 1024 still prints as MB, and 1536 becomes GB as 1536 / 1024 = 1.5.
        assertEquals("1024 MB", AudioBookFilesService.getMemorySpaceWithUnits(1024));
        assertEquals("1.5 GB", AudioBookFilesService.getMemorySpaceWithUnits(1536));
        AudioBook book = new AudioBook("lemalaren_EN");
        // The sizes 999 and 1000 add up to 1999, which displays as "1 MB", so the total is rounded
        // down rather than to the nearest unit.
        book.setDownloadMetaList(Arrays.asList(meta(999), meta(1000)));
        assertEquals("1 MB", book.getTotalDownloadSizeDisplay());
    }

    /**
     * Builds download metadata for lemalaren_EN in which only the last argument, the size, differs
     * between calls.
     */
    static AudioBookDownloadMeta meta(int kb) {
        return new AudioBookDownloadMeta(null, "lemalaren", "lemalaren_EN", "EN", "a.wav", "a", "c", 0, kb);
    }

    static File dir() {
        // The audiobook root folder under the app's external files directory, which holds one
        // folder per book.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "RNurKarsilastirmaliSesler");
    }

    /** Playback moves on by one tick of the player stand-in (150 ms). */
    static void tick() {
        // idleFor moves the paused main looper's clock forward 150 ms and runs everything
        // scheduled in that window, which is how playback progress is advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /**
     * The screens show both AppCompat and framework AlertDialogs, and each class has its own
     * getButton, hence the cast on either branch.
     */
    static void click(Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        // Lets the click's posted work run, such as dismissing the dialog or starting a screen.
        idle();
    }

    /** The download screen once its list is fetched. */
    static DownloadFilesActivity open(Intent intent) throws Exception {
        DownloadFilesActivity activity = Robolectric.buildActivity(DownloadFilesActivity.class, intent).setup().get();
        // The list is fetched off the main thread, so the wait lasts until the adapter holds at
        // least one book.
        TestSupport.idleUntil(() -> activity.audioBookNamesRVAdapter.getItemCount() > 0);
        // A final idle lets any posts after the fill, such as opening the language dialog, run.
        idle();
        return activity;
    }

    /** The rows of the download screen's language dialog for that book. */
    static RecyclerView languages(DownloadFilesActivity activity, String bookName) {
        // Idles first so the dialog fragment started by the row's button is attached and shown.
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AudioBookLanguagesDialogFragment")).getDialog();
        // The AppCompat alertTitle view holds the dialog's title, which must equal the book's
        // name.
        assertEquals(bookName, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog.findViewById(R.id.audioBookLanguagesRV);
    }

    /** Downloads the row's language to the device and waits until the row says so. */
    static void download(RecyclerView langs, int position) throws Exception {
        row(langs, position).findViewById(R.id.downloadAudioBookButton).performClick();
        // The wait ends only when that row's status text is exactly "Downloaded", which happens
        // after the transfer finishes.
        TestSupport.idleUntil(() -> texts(langs, R.id.audioBookFoundTV).get(position).equals("Downloaded"));
    }

    static View row(RecyclerView rv, int position) {
        idle();
        // Without an explicit measure and layout, the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        // A 1000 px square viewport; positions laid out beyond it would still have no holder.
        rv.layout(0, 0, 1000, 1000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> texts(RecyclerView rv, int id) {
        List<String> texts = new ArrayList<>();
        // Reads one text per adapter position, so the lists compare in adapter order.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(rv, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static List<String> sorted(File folder) {
        // folder.list returns null for a missing folder, so callers must pass one that exists.
        String[] names = folder.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** The reader as the app opens it (English shelf -> sozleren), its page reporting prg-2 of section 0. */
    static BookMergedWebReadActivity openReader() throws Exception {
        // Opens the reader through TestSupport, then reports page events as the page script would.
        BookMergedWebReadActivity reader = TestSupport.openReader(1, 2);
        WebView web = reader.findViewById(R.id.mergedWebView);
        // Finishing the page load first lets the reader accept the page's reports that follow.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Reports prg-3 as section 0's last paragraph; playback later uses this to move on to
        // section 1.
        page(reader, "receiveLastPrgOfSection", "prg-3");
        // Sets prg-2 as the current paragraph, which decides where playback starts.
        page(reader, "receiveCurrentPrgAndPage", "prg-2", "page-2");
        return reader;
    }

    static void audiobookMenu(BookMergedWebReadActivity reader) {
        // Opens the side menu from the toolbar item, then taps the audiobook card in it.
        shadowOf(reader).clickMenuItem(R.id.action_menuopen);
        idle();
        reader.findViewById(R.id.readingmenu_audiobook_cv).performClick();
        idle();
    }

    /** Picks an item of the reader's language dialog (0 Turkish, 1 the other language). */
    static void chooseLanguage(int position) {
        // The language dialog is the AppCompat AlertDialog that is showing and has a list view, as
        // this sets it apart from the other dialogs shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                ((AlertDialog) d).getListView().performItemClick(null, position, position);
                idle();
                return;
            }
        }
        // No matching dialog means the language choice never appeared.
        throw new AssertionError("no language dialog");
    }

    static JcPlayerManager player(BookMergedWebReadActivity reader) throws Exception {
        // The manager is private, so reflection is the only way the test reaches it.
        Field field = BookMergedWebReadActivity.class.getDeclaredField("manager");
        field.setAccessible(true);
        return (JcPlayerManager) field.get(reader);
    }

    static AlertDialog settings(BookMergedWebReadActivity reader) {
        // The settings dialog is an AppCompat AlertDialog owned by the fragment tagged
        // audioSettingsDialog.
        return (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("audioSettingsDialog")).getDialog();
    }
}

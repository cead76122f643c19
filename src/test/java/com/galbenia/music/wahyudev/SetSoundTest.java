/*
 * Drives the context menu of both audio screens to set a track as ringtone, notification or alarm
 * sound, and to share it. Each row's real menu is built, an entry is picked, and the screen's
 * dialogs and permission requests are answered. The test then checks that SetRingtoneService was
 * started, or was not. The service's answer arrives as a local broadcast that setUp's receiver
 * appends to broadcasts. awaitDefaultSound resolves the new default through MediaStoreStandIn,
 * registered under the media store authority, down to the saved file's bytes. A LoopbackServer
 * opened in setUp and closed in tearDown serves the feed and a remote track.
 */
package com.galbenia.music.wahyudev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 6: a track set as ringtone, notification or alarm sound from the context menu of both
 * screens, through the write-settings and storage permissions and SetRingtoneService; sharing a
 * track.
 */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Actions the service broadcasts through LocalBroadcastManager: SET when a sound was saved,
     * ERROR when its source failed.
     */
    private static final String SET = "com.galbenia.music.wahyudev.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.galbenia.music.wahyudev.SetRingtoneService.ERROR";
    /**
     * The exact bytes served for the remote track; the saved ringtone file must equal them after
     * download.
     */
    private static final byte[] REMOTE_BYTES = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5};

    private LoopbackServer server;
    /**
     * Appended to by the local receiver and cleared by awaitDefaultSound; JUnit makes a new
     * instance for each test, so every test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** The platform's media provider as far as the service uses it: rows by id, looked up by DATA. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A row's id is its 1-based position in this list. Deleted rows become null instead of
         * being removed, so the ids of later rows keep pointing at the same entries.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The third insert returns the table URI plus "/3", which query maps back to
            // rows.get(2).
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            // Any delete that does not select by DATA path fails the test. Matching rows are
            // nulled in place, and the caller is told 0 rows went.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            rows.replaceAll(v -> v != null && args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)) ? null : v);
            return 0;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Reads the id from the URI's last segment; a non-numeric segment or an id past the
            // list throws. A deleted row gives an empty cursor, so awaitDefaultSound's moveToFirst
            // check fails on it.
            ContentValues row = rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            if (row != null) cursor.addRow(new Object[]{row.get(MediaStore.MediaColumns.DATA)});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws IOException {
        Harness.resetLocalBroadcasts();
        Harness.bindRealServices();
        // Storage starts mounted for each test; the toast test unmounts it and mounts it back
        // within its loop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service's inserts and deletes, and awaitDefaultSound's query, reach
        // MediaStoreStandIn through this authority.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // serve returns the server, so the calls chain. The feed is the one Audio607981 expands;
        // remote1.wav answers 200 with REMOTE_BYTES until a test serves that path again.
        server = new LoopbackServer()
                .serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\"><channel><title>Sample</title>"
                        + "<item><title>Episode 1</title><enclosure url=\"" + LoopbackServer.BASE + "/audio/e1.wav\" type=\"audio/wav\"/></item>"
                        + "<item><title>Episode 2</title><enclosure url=\"" + LoopbackServer.BASE + "/audio/e2.wav\" type=\"audio/wav\"/></item>"
                        + "</channel></rss>")
                .serve("/audio/remote1.wav", 200, "audio/wav", REMOTE_BYTES);
        // One receiver takes both actions, registered with the application's LocalBroadcastManager
        // rather than with a screen.
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        LocalBroadcastManager.getInstance(Harness.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so each test opens its own server in
        // setUp.
        server.close();
    }

    /** Write settings is an app op the system screen switches; storage a runtime permission. */
    private static void permissions(boolean settings, boolean storage) {
        // Write settings is the WRITE_SETTINGS app op for this uid and package: MODE_ALLOWED
        // grants it and MODE_ERRORED refuses it.
        shadowOf(Harness.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                Harness.app().getPackageName(), settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) shadowOf(Harness.app()).grantPermissions(STORAGE); else shadowOf(Harness.app()).denyPermissions(STORAGE);
    }

    /** Opens the screen; Audio607981 expands its feed entry (asset track first, live stream last). */
    private static Activity open(Class<? extends Activity> type) {
        // After setup and the pump, it waits for four playlist rows. The tests then use row 0 as
        // the screen's asset track, row 2 as a remote file and row 3 as the live stream.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Harness.pump();
        RecyclerView list = activity.findViewById(R.id.recycler);
        Harness.await("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // The layout makes view holders exist for findViewHolderForAdapterPosition in entry; an
        // unlaid row would make that call return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return activity;
    }

    private static List<Class<? extends Activity>> screens() {
        // List.of fixes the order, so each loop meets Audio607972 before Audio607981.
        return List.of(Audio607972.class, Audio607981.class);
    }

    private static AudioItem item(Activity activity, int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The entry titled so in the row's own context menu (long press), or null when it is not offered. */
    private static MenuItem entry(Activity activity, int position, int titleId) {
        // createContextMenu fills the menu from the row's own view, so only the entries the screen
        // offers for that row at that moment appear. They are matched by displayed title.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        return null;
    }

    /** Selects the entry; start intents stay queued for serviceStarted or the next pump. */
    private static void choose(Activity activity, int position, int titleId) {
        // The screen must report the item as handled; a null from entry also fails here.
        assertTrue(activity.onContextItemSelected(entry(activity, position, titleId)));
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so dialogs, toasts and result handling posted
        // there happen before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog on screen after checking its message. */
    private static void answer(int messageId, int button) {
        // The latest dialog Robolectric recorded must be showing and carry the expected message
        // before the button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Harness.app().getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Answers the screen's last permission request the platform's way (its dispatch ends the request). */
    private static void permissionResult(Activity activity, int result) {
        // Only a request for exactly WRITE_EXTERNAL_STORAGE is accepted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Rebuilds what the platform's permission screen returns: the names and one result per
        // name. Dispatching it under the "@android:requestPermissions:" who string with the
        // request's code reaches the activity's permission-result callback.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        idle();
    }

    /** True when the screen sent SetRingtoneService a start intent since the last pump (drops them all). */
    private static boolean serviceStarted() {
        boolean started = false;
        // Each getNextStartedService call removes one queued intent, so the loop drains them all
        // and a second call without new starts returns false. Only the class name's suffix is
        // checked.
        for (Intent intent; (intent = shadowOf(Harness.app()).getNextStartedService()) != null; )
            started |= intent.getComponent().getClassName().endsWith("SetRingtoneService");
        return started;
    }

    /** Waits for the service's answer, then resolves the type's default sound to its file's bytes. */
    private byte[] awaitDefaultSound(int type) throws IOException {
        // Waits for the first answer, then requires exactly one broadcast, and that it is SET; an
        // ERROR or a second answer fails. Clearing the list lets the next call wait afresh.
        Harness.await("the service's answer", () -> !broadcasts.isEmpty());
        assertEquals(List.of(SET), broadcasts);
        broadcasts.clear();
        // The type's default must be a URI that MediaStoreStandIn can resolve; its DATA column
        // gives the saved file's path.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Harness.app(), type);
        assertNotNull(uri);
        try (Cursor cursor = Harness.app().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            // The file must sit directly in the public folder for its type: ringtone in Ringtones,
            // notification in Notifications, and any other type in Alarms.
            String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            return Files.readAllBytes(file.toPath());
        }
    }

    private static byte[] asset(Activity activity) throws IOException {
        // Each screen's assets sit under a folder named after its class, so Audio607972 reads
        // Audio607972/track1.wav; row 0 must be saved as this file.
        try (InputStream in = activity.getAssets().open(activity.getClass().getSimpleName() + "/track1.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachSoundBecomesTheAssetTracksCopy() throws IOException {
        permissions(true, true);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (Class<? extends Activity> screen : screens()) {
            Activity activity = open(screen);
            for (int i = 0; i < types.length; i++) {
                choose(activity, 0, entries[i]);
                // The message names the screen and the index, so "Audio607981 2" marks a failed
                // alarm on the second screen.
                assertArrayEquals(screen.getSimpleName() + " " + i, asset(activity), awaitDefaultSound(types[i]));
            }
        }
    }

    @Test
    public void writeSettingsScreenGrantsOrDropsTheRequest() throws IOException {
        for (Class<? extends Activity> screen : screens()) {
            // With write settings refused, the entry must not start the service but must show the
            // explanation dialog. Its positive button starts the system write-settings screen for
            // this package, for a result.
            permissions(false, true);
            Activity activity = open(screen);
            choose(activity, 0, R.string.audio_context_menu_notification_sound);
            assertFalse(serviceStarted());
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.getDataString());
            // The grant is set before the result arrives, so the screen's result handling finds
            // the permission and sends the parked notification request.
            permissions(true, true);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            assertArrayEquals(asset(activity), awaitDefaultSound(RingtoneManager.TYPE_NOTIFICATION));

            // Refused on the system screen: dropped, so a later return finds nothing parked.
            permissions(false, true);
            choose(activity, 0, R.string.audio_context_menu_alarm_sound);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            // A cancelled return must drop the parked alarm request. The later OK return, with the
            // permission now granted, then finds nothing to send, which serviceStarted confirms.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            permissions(true, true);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            idle();
            assertFalse(screen.getSimpleName(), serviceStarted());
        }
    }

    @Test
    public void storagePermissionIsRequestedWithRationaleWhenWanted() throws IOException {
        for (Class<? extends Activity> screen : screens()) {
            // Storage is refused and no rationale is wanted, so the entry goes straight to the
            // permission request with no dialog first. Granting it sends the parked alarm request.
            permissions(true, false);
            shadowOf(Harness.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            Activity activity = open(screen);
            choose(activity, 0, R.string.audio_context_menu_alarm_sound);
            assertFalse(serviceStarted());
            permissionResult(activity, PackageManager.PERMISSION_GRANTED);
            assertArrayEquals(asset(activity), awaitDefaultSound(RingtoneManager.TYPE_ALARM));

            // The platform wants a rationale: the dialog comes first; a refusal drops the request.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            // The last request is kept so the test can show that no new one is made while the
            // rationale dialog is up. Only its positive button issues one, which is then denied.
            Object granted = shadowOf(activity).getLastRequestedPermission();
            choose(activity, 0, R.string.audio_context_menu_ringtone);
            assertSame(granted, shadowOf(activity).getLastRequestedPermission());
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            assertNotSame(granted, shadowOf(activity).getLastRequestedPermission());
            permissionResult(activity, PackageManager.PERMISSION_DENIED);
            assertFalse(screen.getSimpleName(), serviceStarted());
        }
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneRadioEachShowTheirToast() {
        permissions(true, true);
        for (Class<? extends Activity> screen : screens()) {
            Activity activity = open(screen);
            // Row 3 is the live stream; the toast names the sound through the
            // unable_to_set_live_stream format.
            choose(activity, 3, R.string.audio_context_menu_notification_sound);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

            // Unmounted storage turns the alarm entry into a toast naming the alarm sound. Storage
            // is mounted again before the next check and the next screen.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(activity, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // The radio goes while the menu is open: the entry it offered meets the toast.
            MenuItem ringtone = entry(activity, 0, R.string.audio_context_menu_ringtone);
            shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // With no phone radio the ringtone entry is left out of a fresh menu, while the alarm
            // entry stays.
            assertNull(entry(activity, 0, R.string.audio_context_menu_ringtone));
            assertNotNull(entry(activity, 0, R.string.audio_context_menu_alarm_sound));
            activity.onContextItemSelected(ringtone);
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.getSimpleName(), serviceStarted());
            // A GSM radio is restored, so the next screen's menu offers the ringtone entry again.
            shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void shareSendsTheTrackTitleWithItsTagsAndARemoteUri() {
        for (Class<? extends Activity> screen : screens()) {
            Activity activity = open(screen);
            AudioItem asset = item(activity, 0);
            // The adapter's item is changed in place before sharing, and the shared text carries
            // these tags. Title T with artist Artist and year 1999 gives listening_to filled with
            // "T (Artist, 1999)".
            asset.artist = "Artist";
            asset.year = "1999";
            choose(activity, 0, R.string.audio_context_menu_share);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals(activity.getString(R.string.listening_to, asset.title + " (Artist, 1999)"), sent.getStringExtra(Intent.EXTRA_TEXT));

            AudioItem remote = item(activity, 2);
            // For the remote row only the album is set, and the item's uri follows the
            // parenthesis: "T (Album) uri".
            remote.album = "Album";
            choose(activity, 2, R.string.audio_context_menu_share);
            sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getSimpleName(), activity.getString(R.string.listening_to, remote.title + " (Album) " + remote.uri), sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** The service's other source: a remote file is downloaded; one it cannot fetch ends in ERROR. */
    @Test
    public void remoteTrackIsDownloadedAndAFailedDownloadSendsError() throws IOException {
        permissions(true, true);
        Activity activity = open(Audio607972.class);
        // Row 2 of Audio607972 is the remote file served in setUp, so the saved ringtone must hold
        // exactly REMOTE_BYTES.
        choose(activity, 2, R.string.audio_context_menu_ringtone);
        assertArrayEquals(REMOTE_BYTES, awaitDefaultSound(RingtoneManager.TYPE_RINGTONE));
        // The default after the first success is kept to show that a failed download leaves it
        // unchanged.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);

        // Serving the same path again replaces its answer with a 404. The second request must then
        // end in a single ERROR broadcast.
        server.serve("/audio/remote1.wav", 404, "text/plain", new byte[0]);
        choose(activity, 2, R.string.audio_context_menu_ringtone);
        Harness.await("the service's answer", () -> !broadcasts.isEmpty());
        assertEquals(List.of(ERROR), broadcasts);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }
}

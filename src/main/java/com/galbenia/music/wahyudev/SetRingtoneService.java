package com.galbenia.music.wahyudev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track's audio (an
 * asset under the playlist folder, or a remote file) is copied into the shared folder for that
 * kind of sound, added to MediaStore with the matching flag, and made the default of the
 * RingtoneManager type. Sends RINGTONE_SET when done, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String TAG = SetRingtoneService.class.getSimpleName();

    private static final String PREFIX = "com.galbenia.music.wahyudev.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String RINGTONE_SET_BROADCAST = PREFIX + "RINGTONE_SET";
    public static final String ERROR_BROADCAST = PREFIX + "ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean soundSet = false;
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            soundSet = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(soundSet ? RINGTONE_SET_BROADCAST : ERROR_BROADCAST));
    }

    /**
     * False for an unknown type, a folder that cannot be made, or a MediaStore insert that gives
     * no URI.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        final String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs())
            return false;
        // The copy keeps the track's file name, e.g. "track1.mp3" or the last segment of the URL.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final File file = new File(directory, name);
        copyAudio(item, folder, file);

        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before has a row for the same path; it is replaced by the new one.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Asset tracks are read from the app's assets, under the playlist folder when one is set;
     * other tracks are downloaded from their URL.
     */
    private void copyAudio(AudioItem item, String folder, File file) throws IOException {
        final InputStream in;
        if (item.isAsset())
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + '/' + item.uri : item.uri);
        else {
            final URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }
}

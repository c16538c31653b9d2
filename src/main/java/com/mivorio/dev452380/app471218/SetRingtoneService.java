package com.mivorio.dev452380.app471218;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its sound into the
 * public folder for that type, registers the copy in the MediaStore and sets it as the default.
 * Answers with a local RINGTONE_SET broadcast, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * This prefix starts every extra and action, so senders and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev452380.app471218.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String error;
        try
        {
            // A missing type extra gives 0, which matches no case and is answered with "Invalid
            // type: 0".
            error = setSound(intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        }
        catch (IOException | SecurityException e)
        {
            // I/O and permission failures are answered as ERROR, carrying the exception's text.
            error = e.toString();
        }

        // Exactly one broadcast goes out per intent.
        Intent broadcast = new Intent(PREFIX + (error == null ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT, because every category of the intent has
        // to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null)
            broadcast.putExtra("com.mivorio.dev452380.app471218.extra.ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * @return null when the sound is set, else why it is not
     */
    private String setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory, flag;
        // Each type has its own public folder and the MediaStore flag that lists the copy under
        // that type.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            }
            default:
                return "Invalid type: " + type;
        }

        // An asset lies in the playlist's folder, or at the top of the assets without one.
        String source = item.isAsset() ? (folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : AudioCacheService.getDownloadedPath(item.uri);
        // Only a non-asset can be null here: a track that is not in the download cache.
        if (source == null)
            return "The track is not downloaded: " + item.uri;

        // The copy keeps the source's file name, so its extension picks the MIME type. For
        // example, "talk.mp3" gives audio/mpeg, and an unknown extension gives null.
        String name = new File(source).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(flag, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // Assets open from the APK by their relative path; other tracks open as plain files.
        try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source))
        {
            // From Android 10 the public folder is written through the MediaStore row, not by
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The media store makes the file in the type's public folder, written through the new row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(table, values);
                // If the insert fails, nothing is copied and the null uri is reported below.
                if (uri != null)
                    copy(in, getContentResolver().openOutputStream(uri));
            }
            else
            {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The folder may not exist yet. If mkdirs fails, the FileOutputStream throws and
                // the failure becomes an ERROR.
                file.getParentFile().mkdirs();
                // The file is written before its row is inserted, so the row points at a complete
                // file.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A row left from an earlier copy to the same path is replaced.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = getContentResolver().insert(table, values);
            }
        }
        if (uri == null)
            return "The media store did not take " + name;

        // This needs the write-settings permission. Without it, the SecurityException is answered
        // as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return null;
    }

    /**
     * Closes out but not in; the caller's try-with-resources closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try (OutputStream target = out)
        {
            byte[] buffer = new byte[8192];
            // The loop ends on -1. read blocks rather than return 0 for a non-empty buffer.
            for (int count; (count = in.read(buffer)) > 0; )
                target.write(buffer, 0, count);
        }
    }
}

/*
 * Gives file locations for recordings: a fixed path in the app's private files directory, and a
 * new timestamped WAV file in a shared Music subfolder. The constructor samples the external
 * storage state once into the writable and readable flags.
 */
package com.torneto.simplevoicechanger;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageHelper {

    Context context;
    boolean writable, readable;

    /**
     * Mounted gives both flags true, read-only mounted gives read only, and any other state leaves
     * both false.
     */
    public StorageHelper(Context c) {
        context = c;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
            readable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            readable = true;
            writable = false;
        } else {
            writable = false;
            readable = false;
        }
    }

    /**
     * The name is fixed, so each call returns the same path and a new recording there replaces the
     * old one.
     */
    public String getRecordingPath() {
        return context.getFilesDir().getAbsolutePath() + "/recording.wav";
    }

    public File createRecordingFile() {
        // Month, day, hour, minute and second go into the name, so two files made in the same
        // second get the same name.
        SimpleDateFormat df = new SimpleDateFormat("MMdd_HHmmss");
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File dir = new File(path.getAbsolutePath() + "/SimpleVoiceChanger/");
        // Creates the SimpleVoiceChanger folder and any missing parents; nothing happens if it
        // already exists.
        dir.mkdirs();
        File file = new File(dir, context.getResources().getString(R.string.app_name) + "_" + df.format(new Date()) + ".wav");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {}
        } else {
            // A clash with an existing file truncates it to zero length, so the new recording does
            // not start on top of old bytes.
            try {
                RandomAccessFile f = new RandomAccessFile(file, "rw");
                f.setLength(0);
                f.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {}
        }
        // The File is returned even if creating or truncating it threw, since both exceptions are
        // caught and dropped.
        return file;
    }
}

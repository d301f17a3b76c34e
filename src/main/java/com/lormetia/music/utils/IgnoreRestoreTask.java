package com.lormetia.music.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Run after folders were added to or removed from the ignore table. The song selection
 * (MusicQueryUtils.buildFilterSelection) reads that table on every query, so every list built from
 * now on leaves out exactly the folders ignored now; this task tells the table's observers that it
 * changed. It does not announce a change of the songs themselves: an open list's loader would then
 * run its old selection again and bring back the folders just ignored or restored. Open lists
 * load again when they come back to the front.
 */
public class IgnoreRestoreTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final Uri changedUri;
    private final Runnable onDone;

    /**
     * changedUri is the URI whose observers are told, null for the ignore table
     * (MusicQueryUtils.IGNORED_FOLDERS_URI); onDone, when not null, runs on the main thread
     * afterwards.
     */
    public IgnoreRestoreTask(Context context, Uri changedUri, Runnable onDone) {
        this.context = context.getApplicationContext();
        this.changedUri = changedUri != null ? changedUri : MusicQueryUtils.IGNORED_FOLDERS_URI;
        this.onDone = onDone;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        context.getContentResolver().notifyChange(changedUri, null);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (onDone != null) {
            onDone.run();
        }
    }
}

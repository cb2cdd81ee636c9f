package com.elvabex.diamond;

import android.os.AsyncTask;

// Base of the "Track info" lookups: the player keeps the pending one in a single field and only cancels it.
// The result is the task's own (an ItemResult, FileDescription, error code or null); callbacks run in onPostExecute.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}

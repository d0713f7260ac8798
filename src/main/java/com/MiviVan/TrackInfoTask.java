package com.MiviVan;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks. A screen keeps whichever task it started in one field
 * of this type and only ever cancels it; a cancelled task calls no listener, since AsyncTask skips
 * onPostExecute after cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}

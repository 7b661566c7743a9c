package com.ellavo.mp3suaratokek;

import android.os.AsyncTask;

/**
 * A track-info lookup. A screen keeps the running one in its trackInfoTask field and cancels it
 * when the "Getting track info" dialog is cancelled; a cancelled lookup delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

package com.garvario.aghanisyria2016;

import android.os.AsyncTask;

/**
 * Base of the background tasks that look up track info for dialog 3 (RemoteInfoTask,
 * AssetInfoTask, UrlInfoTask). A screen keeps the running one in a single field of this type and
 * cancels it when the dialog is cancelled or the screen is destroyed; a cancelled task does not
 * call back.
 *
 * @param <Params> what the task is executed on (a uri or an asset descriptor)
 * @param <Result> what it hands to its callback on the UI thread
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

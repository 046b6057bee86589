package com.garvario.aghanisyria2016;

import android.os.AsyncTask;

/**
 * Base type of a screen's background cache job; the screen only cancels it when it stops.
 */
abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
}

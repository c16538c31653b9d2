package com.mivorio.dev452380.app471218;

import android.os.AsyncTask;

/**
 * A track info lookup for the info dialog; the screens keep the running one to cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

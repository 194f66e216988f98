package net.mivorio.dev734430.app824050;

import android.os.AsyncTask;

/**
 * A lookup of track info in the background. The screens hold it as a raw InfoTask and call
 * execute() with a String or an AssetFileDescriptor, so the parameter array reaches
 * doInBackground as an Object[]: only its element is cast, in {@link #getInfo}.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    @Override
    @SafeVarargs
    protected final R doInBackground(P... params) {
        // Only the first argument is used; with none, getInfo receives null.
        return getInfo(params.length > 0 ? params[0] : null);
    }

    /** Runs in the background. */
    abstract R getInfo(P param);
}

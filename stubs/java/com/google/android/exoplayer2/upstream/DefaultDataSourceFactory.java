// Stand-in for ExoPlayer 2.11 (served versions lack the used API): data sources for local files and
// content URIs of a context.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;

    /**
     * The listener is ignored; ExoPlayer hands it to each source it creates.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}

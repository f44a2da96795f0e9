/*
 * Callback for search progress, given QUERY_STARTED and QUERY_ENDED around each search.
 */
package com.valvatec.freemusicandrei.youtube;

public interface QueryStateListener {
    void onQueryState(YouTubeManager.QueryState queryState);
}

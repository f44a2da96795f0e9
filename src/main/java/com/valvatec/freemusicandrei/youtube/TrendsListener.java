/*
 * Callback told when a trends load starts and when its tracks are stored.
 */
package com.valvatec.freemusicandrei.youtube;

public interface TrendsListener {
    void onTrendsStarted();
    void onTrendsEnded();
}

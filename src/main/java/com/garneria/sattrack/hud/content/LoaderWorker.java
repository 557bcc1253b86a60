package com.garneria.sattrack.hud.content;

/**
 * Worker thread to check stored information and load additional layer data into the display
 * based on current position
 *
 */
public abstract class LoaderWorker implements Runnable {

}

package com.garneria.sattrack.hud.content;

/**
 * Worker thread to check status of interactivity with displayed layer content based on current position
 *
 */
public abstract class CheckingWorker implements Runnable {

}

/*
 * Declares what map content helpers need from their owner: worker queuing, access to the map
 * fragment, and shutdown.
 */
package com.garneria.sattrack.hud;

import com.garneria.sattrack.activities.MapFragment;
import com.garneria.sattrack.hud.content.CheckingWorker;
import com.garneria.sattrack.hud.content.LoaderWorker;

public interface MapContentManager {
	public void queueWorker( LoaderWorker lw );
	public void queueWorker( CheckingWorker cw );
	public MapFragment getMap();
	public void close();
}

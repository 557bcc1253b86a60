// Stands in for the mapsforge map renderer: told when a model changes.
package org.mapsforge.map.model.common;

public interface Observer {
	void onChange();
}

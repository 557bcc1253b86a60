// Stands in for the mapsforge map renderer: reads a map file's header (big-endian): the 20-byte magic,
// header size, file version, file size, map date, then min lat, min lon, max lat, max lon in microdegrees.
package org.mapsforge.map.reader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.header.MapFileInfo;

public class MapDatabase {
	private static final String MAGIC = "mapsforge binary OSM";

	private MapFileInfo mapFileInfo;
	private IOException openError;

	public void openFile(File mapFile) {
		mapFileInfo = null;
		openError = null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mapFile)))) {
			byte[] magic = new byte[MAGIC.length()];
			in.readFully(magic);
			if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
				throw new IOException("not a mapsforge map file: " + mapFile);
			}
			in.readInt(); // header size
			in.readInt(); // file version
			in.readLong(); // file size
			in.readLong(); // map date
			double minLatitude = in.readInt() / 1e6;
			double minLongitude = in.readInt() / 1e6;
			double maxLatitude = in.readInt() / 1e6;
			double maxLongitude = in.readInt() / 1e6;
			mapFileInfo = new MapFileInfo(new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude));
		} catch (IOException e) {
			openError = e;
		}
	}

	public MapFileInfo getMapFileInfo() {
		if (mapFileInfo == null) {
			throw new IllegalStateException("no map file is open", openError);
		}
		return mapFileInfo;
	}
}

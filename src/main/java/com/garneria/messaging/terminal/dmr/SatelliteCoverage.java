/*
 * Keeps a table of five satellites keyed 0 to 4, each with a name, longitude, signal level and
 * active flag, and updates it from parsed terminal status messages. The constructor fills each
 * entry. The two Updated methods clear every active flag and then set one, and the alternate
 * variant also records a sampled signal level. GetInfo and IsInView read the table, and all public
 * methods lock the instance.
 */
package com.garneria.messaging.terminal.dmr;

import com.garneria.messaging.terminal.dmr.fromterminal.AlternateSatelliteStatus;
import com.garneria.messaging.terminal.dmr.fromterminal.SatelliteStatus;

import java.util.HashMap;

public class SatelliteCoverage {
	
	/**
	 * Map keys. The constructor and IsInView switch on these values, so they must cover 0 to
	 * SATELLITE_COUNT - 1.
	 */
	private static final int AORW = 0;
	private static final int AORE = 1;
	private static final int IOR = 2;
	private static final int POR = 3;
	private static final int PACC = 4;
	
	public static final int SATELLITE_COUNT = 5;
	

    private HashMap<Integer, DMRSatelliteInfo> coverageInfo = new HashMap<Integer, DMRSatelliteInfo>(SatelliteCoverage.SATELLITE_COUNT);

    
    public SatelliteCoverage() {
      	for (int i = 0; i < SatelliteCoverage.SATELLITE_COUNT; i++) {
    		DMRSatelliteInfo info = new DMRSatelliteInfo();
    		
    		// Stays -1 until an alternate status names this satellite as its sample.
    		info.snr = -1;
    		info.active = false;
    		info.valid = true;

    		switch (i) {
    			case AORW:
    				info.name = "AOR-W";
    				info.longitude = -53;
    				break;
    			case AORE:
    				info.name = "AOR-E";
    				info.longitude = -15.5;    				
    				break;
    			case IOR:
    				info.name = "IOR";
    				info.longitude = 64;
    				break;
    			case POR:
    				info.name = "POR";
    				info.longitude = 178;
    				break;
    			case PACC:
    				info.name = "PAC-C";
    				info.longitude = -142;
    				break;
    		}

    		coverageInfo.put(i, info);
    	}
    }
    
  
    /**
     * An ID outside 0 to 4 leaves every satellite inactive.
     */
    public synchronized void UpdatedSatelliteStatus(SatelliteStatus satStatus) {
    	SetAllSatsAsInactive();

    	DMRSatelliteInfo info = coverageInfo.get(satStatus.GetSatelliteId());
    	
    	if (info != null) {
    		info.active = true;
    		UpdateSatelliteInfo(satStatus.GetSatelliteId(), info);
    	}
    }

    /**
     * The sample level is stored before the reset, which touches only active flags, so it
     * survives. A sample ID of 16, the parser's default when the message is short, matches no key
     * and is skipped.
     */
    public synchronized void UpdatedAlternateSatelliteStatus(AlternateSatelliteStatus altSatStatus) {
    	DMRSatelliteInfo info = coverageInfo.get(altSatStatus.GetSampleSatelliteId());
    	
    	if (info != null) {
    		info.snr = altSatStatus.GetSampleSignalLevel();
    		UpdateSatelliteInfo(altSatStatus.GetSampleSatelliteId(), info);
    	}

    	SetAllSatsAsInactive();

    	DMRSatelliteInfo activeInfo = coverageInfo.get(altSatStatus.GetCurrentSatelliteId());
    	
    	if (activeInfo != null) {
    		activeInfo.active = true;
    		UpdateSatelliteInfo(altSatStatus.GetCurrentSatelliteId(), activeInfo);
    	}
    }
    
    /**
     * Returns the stored object itself, so field changes by the caller alter the table. Unknown
     * indexes get a new object with valid false.
     */
    public synchronized DMRSatelliteInfo GetInfo(int index) {
    	DMRSatelliteInfo info = coverageInfo.get(index);
    	
    	if (info == null) {
    		info = new DMRSatelliteInfo();
    		info.valid = false;
    	}
    	
    	return info;
    }

    private void SetAllSatsAsInactive() {
    	for (int i = 0; i < SatelliteCoverage.SATELLITE_COUNT; i++) {
    		DMRSatelliteInfo info = coverageInfo.get(i);
    		
    		if (info != null) {
    			info.active = false;
    			UpdateSatelliteInfo(i, info);
    		}
    	}
    }
    
    private void UpdateSatelliteInfo(int key, DMRSatelliteInfo info) {
    	coverageInfo.remove(key);
    	coverageInfo.put(key, info);
    }


	/**
	 * The POR and PAC-C windows cross the 180 degree line, so they test with "or". For example,
	 * lon 170 is in view for POR (170 >= 100) but not for AOR-W (170 > 25). Unknown IDs give
	 * false.
	 */
	public synchronized boolean IsInView(int satId, double lon) {
		boolean retVal = false;
		
		DMRSatelliteInfo info = coverageInfo.get(satId);
		
		if (info != null) {
			switch (satId) {
				case AORW:
					if ((lon >= -135) && (lon <= 25)) {
						retVal = true;
					}
					break;
				case AORE:
					if ((lon >= -100) && (lon <= 65)) {
						retVal = true;
					};
					break;	
				case IOR:
					if ((lon >= -20) && (lon <= 145)) {
						retVal = true;
					}
					break;	
				case POR:
					if ((lon >= 100) || (lon <= -100)) {
						retVal = true;
					}
					break;	
				case PACC:
					if ((lon >= 140) || (lon <= -60)) {
						retVal = true;
					}
					break;	
			}
		}
		
		return retVal;
	}
	

	public class DMRSatelliteInfo {
		public double longitude;
	
		public String name;
		public float snr;
		public boolean active;
		public boolean valid;
	}

}

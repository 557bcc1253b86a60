/*
 * Carries one satellite's identifier, elevation, azimuth, signal-to-noise value, active flag and
 * type as a Serializable value object. The constructor sets every field, with snr starting at -1
 * and the type at EGPSSatellite. The getters and setters store and return values unchanged,
 * without checking them.
 */
package com.garneria.messaging;

import java.io.Serializable;

public class Satellite implements Serializable {

	public enum SatelliteType {
		EGPSSatellite,EGeoStationary,EBackupGeoStationary};
	
	

	public String GetIdentifier()
	{
		return id;
	}
	
	public void SetIdentifier(String id)
	{
		this.id=id;
	}
	
	public float GetElevation()
	{
		return elevation;
	}
	public void SetElevation(float elev)
	{
		this.elevation=elev;
	}
	
	public float GetAzimuth()
	{
		return azimuth;
	}
	public void SetAzimuth(float azi)
	{
		this.azimuth=azi;
	}
	
	public float GetSNR()
	{
		return snr;
	}
	public void SetSNR(float snr)
	{
		this.snr=snr;
	}
	
	public boolean GetActive()
	{
		return active;
	}
	public void SetActive(boolean active)
	{
		this.active=active;
	}
	
	public SatelliteType GetSatType()
	{
		return satType;
	}
	public void SetSatType(SatelliteType type)
	{
		satType=type;
	}
  
	private String id;
	private float elevation;
    private float azimuth;
    private float snr;
    private boolean active;
    private SatelliteType satType;
    
    public Satellite()
    {
    	id="";
    	elevation=0;
    	azimuth=0;
    	snr=-1;
    	active=false;
    	satType=SatelliteType.EGPSSatellite;
    }
    
	@Override
	public String toString()
	{
		// Starts with the default object text and lists every field except the satellite type.
		return super.toString()+
		"\r\n\tIdentifier: "+id+ 
		"\r\n\tActive: "+active+ 
		"\r\n\tElevation: "+elevation+ 
		"\r\n\tAzimuth: "+azimuth+ 
		"\r\n\tSNR: "+snr;
	}
}

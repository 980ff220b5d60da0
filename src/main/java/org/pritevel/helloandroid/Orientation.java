/*
 * Holds azimuth, pitch and roll, rounded to whole numbers from a sensor array.
 */
package org.pritevel.helloandroid;

public class Orientation {
	
	 private float pAzimuth;
	 private float pPitch;
	 private float pRoll;
	 
	/**
	 * Reads only indexes 0 to 2, so the array needs at least three values.
	 */
	public void setFromSensors(float[] sesnors) {
		pAzimuth = Math.round(sesnors[0]);
		pPitch   = Math.round(sesnors[1]);
		pRoll    = Math.round(sesnors[2]);
	}
	
	public float getAzimuth() {return pAzimuth;}
	public float getPitch()   {return pPitch;}
	public float getRoll()    {return pRoll;}
	

}

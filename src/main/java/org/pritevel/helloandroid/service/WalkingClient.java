/*
 * Sends the device's position and orientation to a server as UDP text lines from a background
 * thread that the constructor starts. Callers fill the header, GPS and sensor sections with the
 * setters and then call SendPacket, which only raises a flag. The run loop wakes once per second
 * and, when an address is known, sending is enabled and a packet is pending, it builds the line
 * under pLock, sends it and waits up to 5 s for a reply. It counts sends, replies and timeouts,
 * and nothing goes out before SetHeaderSection has resolved an address.
 */
package org.pritevel.helloandroid.service;

import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.pritevel.helloandroid.Orientation;

public class WalkingClient extends DatagramSocket implements Runnable {

	private Lock pLock = null; 
	private Thread pThread;  

	private volatile int pPort = 0;              // remote server port
	private volatile InetAddress pAddress = null; // remote server address
	private DatagramPacket pPacket= null;        // last packet (to reuse buf)

	private volatile String pPacketType = "TR";  // packet type (TR=track PO=poi)
	private volatile String pUserPIN = "0";      // user PIN (assigned by the server)
	private volatile String pGpsSection = "0,0,0,0"; // gps section, cotaining coords in strings
	private volatile String pSensorSection = "0,0,0"; // sensor section, cotaining orientation in strings

	private int pTxCounter = 0;                  // counters maintenance
	private int pRxCounter = 0;
	private int pTimeoutsCounter = 0;

	private volatile boolean pEnabled = true;    // service enabled (start/stop)
	private volatile boolean pSendPacket = false; // a packet is waiting to be send 

	/*--------------------------------------------------------------------------------
  	* Service Management
    *--------------------------------------------------------------------------------*/
	public WalkingClient() throws SocketException {
		super();
		// Bounds each receive in run to 5000 ms, and a reply that does not arrive in time counts
		// as a timeout.
		setSoTimeout(5000);      // receive just for 5 seconds
		pLock = new ReentrantLock();
		pThread = new Thread(this);
		pThread.start();
	}
	
	/**
	 * Interrupts and joins the sender thread. A DatagramSocket receive is not broken by an
	 * interrupt, so the join can wait until the current receive times out.
	 */
	public void ThreadStop() {
		Log.d("walking", "WalkingClient.stopThread: interrupting...");
		pThread.interrupt();
		try {
			Log.d("walking", "WalkingClient.stopThread: join...");
			pThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("walking", "WalkingClient.stopThread: terminated");
	}
	
	/**
	 * If the name does not resolve, pAddress keeps its old value, and while it is null run sends
	 * nothing.
	 */
	private void SetAddress(String addr, int port) {
        pPort = port;
        try { pAddress = InetAddress.getByName(addr); } 
        catch (UnknownHostException e) { e.printStackTrace(); }
	}
	public boolean GetEnabled() {
		return pEnabled;
	}
	public void SetEnabled(boolean enabled) {
		pEnabled = enabled;
	}

	/*--------------------------------------------------------------------------------
  	* Header Setup
    *--------------------------------------------------------------------------------*/
	// set the server adress at the beginning
	// port is canonical '8000'
	public void SetHeaderSection(String serverUrl, String userPin) {
		// The port is always 8000, whatever serverUrl contains.
		SetAddress(serverUrl, 8000);
		pUserPIN = userPin;
	}

	public void SetSensorsSection(double azimuth, double elevation, double rotation) {
		pSensorSection = 
				round1(azimuth) + "," +
				round1(elevation) + "," +
				round1(rotation);
	}
	
	public void SetSensorsSection(Orientation ori) {
		pSensorSection = 
			round1(ori.getAzimuth()) + "," +
			round1(ori.getPitch())   + "," +
			round1(ori.getRoll()); 
	}

	public void SetGpsSection(Location loc) {
		// use directly location precison...
		SetGpsSection(loc.getLongitude(), loc.getLatitude(), loc.getAltitude(), loc.getAccuracy());
	}
	/**
	 * Stores longitude, latitude, altitude and accuracy, in that order, each rounded to five
	 * decimals.
	 */
	public void SetGpsSection(double long_lat, double lat_long, double altitude, float precision) {
		pGpsSection = 
			round6(long_lat) + "," + 
			round6(lat_long) + "," + 
			round6(altitude) + "," + 
			round6(precision);
	}

	/*--------------------------------------------------------------------------------
  	* Packet management
    *--------------------------------------------------------------------------------*/
	public boolean SendPacket(String packetType) {
		
		// Only queues the send, and the returned true says nothing about delivery. A later call
		// before the loop runs replaces the type, so only one packet goes out.
		pPacketType = packetType;
		pSendPacket = true;
		
		return true;
	}
	public int GetTxCounter() {
		return pTxCounter;
	}
	public int GetRxCounter() {
		return pRxCounter;
	}
	public int GetTimeouts() {
		return pTimeoutsCounter;
	}

	/*--------------------------------------------------------------------------------
   	* Utility
     *--------------------------------------------------------------------------------*/
	// use floats here
	private static String round1(double d) {
		// Rounds to one decimal: 123.456 becomes 1234.56, then 1235, then 123.5.
		return Float.toString((float)(Math.round(d*10.0)/10.0));
	}
	public static String round6(float d) {
		// Rounds to five decimals, not six: 12.3456789 becomes 1234567.89, then 1234568, then
		// 12.34568. The float conversion keeps about seven significant digits.
		return Float.toString((float)(Math.round(d*100000.0)/100000.0));
	}
	public static String round6(double d) {
		return Float.toString((float)(Math.round(d*100000.0)/100000.0));
	}
	private byte[] BuildPacket() {
		String mils = Long.valueOf(System.currentTimeMillis()/1000).toString();
		// The line is WLKHDR, the time in seconds since the epoch, the type, the PIN, four GPS
		// fields, three sensor fields and DA*, all joined by commas.
		String sentence = 
				"WLKHDR" + "," 
				+ mils + "," 
				+ pPacketType + "," 
				+ pUserPIN + "," 
				+ pGpsSection + ","
				+ pSensorSection + ","
				+ "DA*";
		// Encodes with the platform default charset.
		return sentence.getBytes();
	}
	
	
	public void run() {
		boolean threadRunning = true;
		
		while (!pThread.isInterrupted() && threadRunning) {

			// send a packet, if pending 
			if (pAddress!=null && pSendPacket && pEnabled) {
				try {
					pLock.lock();
					byte [] buf = this.BuildPacket();
					pLock.unlock();
					// A fresh packet is built for each send, and the receive below reuses it, so
					// the reply overwrites its buffer and cannot be longer than the sent line.
					pPacket = new DatagramPacket(buf, buf.length, pAddress, pPort);
				    send(pPacket);
				    pTxCounter++;
					// The flag is cleared only after a send succeeds, so a packet whose send threw
					// is tried again on the next pass.
					pSendPacket = false;
					pPacketType="TR";  // back to default type
					// can fail if server isn't running...
					this.receive(pPacket);
					// A reply counts whatever it contains, and its content is not examined.
					pRxCounter++;
				} catch (SocketTimeoutException e) {
					pTimeoutsCounter++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			
			// sleep for a while
			try {
				// This one-second pause sets the polling rate, so a packet waits up to about a
				// second before it goes out.
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the loop. An interrupt arriving at other
				// times is caught by the isInterrupted test.
				threadRunning = false;
				Log.d("walking", "WalkingClient.run interrupted "+e.getMessage());			
			}	
		}
	}
  

}

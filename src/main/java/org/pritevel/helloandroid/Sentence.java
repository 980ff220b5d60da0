/*
 * Decodes a zip-compressed payload whose first entry holds JSON text into a JSONObject. parseData
 * marks the result valid up front and clears the flag on any I/O or JSON error, so isValid
 * reflects the latest parse.
 */
package org.pritevel.helloandroid;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Sentence {
	
	// ----------------------------------------------
	//                Fields
	// ----------------------------------------------
	private JSONObject pJson    = null;
	private boolean pIsValid    = false;
	// ----------------------------------------------
	//            Return validity
	// ----------------------------------------------
	public boolean isValid() { return pIsValid; }
	// ----------------------------------------------
	//            Parsing
	// ----------------------------------------------
	public boolean parseData(byte[] data) {
		// Assumed valid at the start; each failure path below resets the flag.
		pIsValid = true;
		// ------------- param
		byte[] data2= new byte[1024];
		ByteArrayOutputStream data3 = new ByteArrayOutputStream();
		String stringdata;
		// ------------- unzip
		ByteArrayInputStream is1 = new ByteArrayInputStream(data);
		ZipInputStream is2 = new ZipInputStream(is1);
		try {
			// Only the first entry is read. With no entry, read returns -1 at once, and the empty
			// string then fails JSON parsing.
			is2.getNextEntry();
			// Copies in 1024-byte chunks until read signals the end of the entry.
			for (int n = is2.read(data2); n > 0; n = is2.read(data2))
				data3.write(data2, 0, n);
			// Decodes with the platform default charset.
			stringdata = new String(data3.toByteArray());
			// -------------- from JSon
			try { 
				pJson = new JSONObject(stringdata);
				Log.d("Sentence","Parsed valid sentece with "+pJson.length()+" items");
			} catch (JSONException e) {
				pIsValid = false;
			}
		} catch (IOException e1) {
			pIsValid = false;
		}
		return pIsValid;
	}
}

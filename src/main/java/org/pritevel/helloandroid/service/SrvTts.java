/*
 * Wraps text-to-speech for the service. setEnabled, usually reached through fromPreferences,
 * lazily creates an Android TextToSpeech engine and records whether speech is wanted. speak passes
 * text to every engine that exists, but only while both flags are set.
 */
package org.pritevel.helloandroid.service;

import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.tts.TTS;

public class SrvTts {
	private WalkingService pServ = null;
	private boolean pWeHaveTTS = false;
	private boolean pWeWantTts = false;

	private TTS pTts = null;
	private TTS.InitListener pInitListener = null;
	private TextToSpeech pTts2 = null;   //  assume new TTS is present if old API is absent
	private TextToSpeech.OnInitListener pTts2Init = new TextToSpeech.OnInitListener() {
        public void onInit(int version) {
        }
    };
	
	public static final String PREFS_WANTTTS="W_WantTTS";

	public SrvTts(WalkingService service) {
		super();
		pServ=service;
		try {
			// When the engine built from the com.google.tts library finishes initialising, this
			// marks speech available and speaks a greeting.
			pInitListener = new TTS.InitListener()	{
				public void onInit(int arg) 
				{
					pWeHaveTTS = true;
					speak("Benvenuto su Wolking abaut");
				}
			};	
		} catch(Exception e) {
		}
	}
	
	/**
	 * TextToSpeech is created at most once, and later calls only change pWeWantTts.
	 */
	public void setEnabled(boolean enabled) {
		if (pTts2==null)
			pTts2 = new TextToSpeech(pServ, pTts2Init);
		pWeHaveTTS = true;
		pWeWantTts = enabled;
		
		if (pWeHaveTTS==false) {
			try {
				if (pTts==null && pWeWantTts) {
					pTts = new TTS(pServ, pInitListener, false);
					pWeHaveTTS = true;
				}
			} catch (Exception e) {
				Log.d("walking", e.getMessage());
			} catch (VerifyError e) {
				Log.d("walking", e.getMessage());
			}
		} 
	}
	
	public void speak(String text) {
		if (pWeHaveTTS && pWeWantTts) {
			if (pTts!=null) {
				String[] myParam = {"VOICE_MALE"};	
				pTts.speak(text, 1, myParam);	
			}
			// QUEUE_ADD places the text after any pending speech instead of interrupting it.
			if (pTts2!=null)
				pTts2.speak(text, TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	public void initPreferences(SharedPreferences.Editor prefsedit) {
		// TTS default OFF
		prefsedit.putBoolean(PREFS_WANTTTS, false);
	}
	
	public void fromPreferences(SharedPreferences prefs, String key) {
		// Defaults to off when the key is absent, and runs for any key.
		setEnabled(prefs.getBoolean(PREFS_WANTTTS, false));
		Log.d("walking", "Wa Want TTS "+pWeWantTts);
	}
}

// Stand-in for the old com.google.tts text-to-speech library, which no registry serves:
// hands its calls on to android.speech.tts.TextToSpeech.
package com.google.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class TTS {
	public interface InitListener {
		void onInit(int version);
	}

	private final TextToSpeech pTts;

	public TTS(Context context, final InitListener listener, boolean displayInstallMessage) {
		pTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (listener != null)
					listener.onInit(status);
			}
		});
	}

	public void speak(String text, int queueMode, String[] params) {
		pTts.speak(text, queueMode == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
	}
}

package com.belsatra.sdk.map;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks the guidance while it is switched on; it is off at start.
 */
public class VoiceAssistant {

    private final TextToSpeech textToSpeech;
    private boolean status;

    public VoiceAssistant(Context context) {
        textToSpeech = new TextToSpeech(context, status -> { });
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void speak(String text) {
        if (status) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
        }
    }
}

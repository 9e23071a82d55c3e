/*
 * Keeps one process-wide TextToSpeech engine in static fields. init creates the engine, and the
 * engine's callback later sets textToSpeechIsInitialized when it reports success. Until that
 * happens, speech only logs a message; afterwards it stops any current utterance and speaks the
 * new text. shutdownMTTS stops and releases the engine if one exists.
 */
package ru.galteno.w2w.components;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class ATextToSpeech {

    public static boolean textToSpeechIsInitialized = false;
    public static TextToSpeech mTTS;

    public static void shutdownMTTS(){
        if(mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }
    }

    public static void init(Context context){
        Log.d("aTextToSpeech", "init");
        mTTS = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                System.out.println("aTextToSpeech status:"+status);
                if (status == TextToSpeech.SUCCESS) {
                    // Set on any successful init, even if the Russian locale then turns out to be
                    // missing or unsupported.
                    textToSpeechIsInitialized = true;
                    Locale locale = new Locale("ru");
                    int result = mTTS.setLanguage(locale);
                    System.out.println("aTextToSpeech 37");
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        System.out.println("mTTS Извините, этот язык не поддерживается");
                    }
                } else {
                    System.out.println("mTTS: status:"+status);
                }
            }
        });
    }

    /**
     * Depends on init having been called and its asynchronous callback having run; a call made
     * earlier does nothing except log.
     */
    public static void speech(String text){
        if(textToSpeechIsInitialized) {
            if (mTTS != null && mTTS.isSpeaking()){
                System.out.println("mTTS: tts engine is busy");
                mTTS.stop();
            }else {
                System.out.println("mTTS: tts engine is NOT busy");
            }
            if(mTTS != null) {
                // QUEUE_FLUSH discards anything still queued, so only the newest text is spoken.
                mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        }else {
            System.out.println("aTextToSpeech: try again later");
        }
    }

}

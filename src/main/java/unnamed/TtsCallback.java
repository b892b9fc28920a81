/*
 * Forwards text-to-speech progress events for each utterance to TtsService.notifyStatus with a
 * numeric status. It sends 5 on start, 6 on stop, 7 on done and 8 on either error.
 */
package unnamed;

import android.speech.tts.UtteranceProgressListener;

import com.oblenex.currencyeyes.TtsService;

/**
 * TTS Callback
 */
public class TtsCallback extends UtteranceProgressListener {

    public final TtsService service;
    /**
     * Constructor
     * @param service service
     */
    public TtsCallback(final TtsService service) {
        this.service = service;
    }
    @Override
    public void onDone(final String utteranceId) {
        TtsService.notifyStatus(this.service, 7, utteranceId);
    }//onDone
    @Override
    public void onError(final String utteranceId) {
        TtsService.notifyStatus(this.service, 8, utteranceId);
    }//onError
    @Override
    public void onError(final String utteranceId, final int errorCode) {
        // Both error overloads report the same status, so errorCode is not passed on.
        TtsService.notifyStatus(this.service, 8, utteranceId);
    }//onError
    @Override
    public void onStart(final String utteranceId) {
        TtsService.notifyStatus(this.service, 5, utteranceId);
    }//onStart
    @Override
    public void onStop(final String utteranceId, final boolean interrupted) {
        // The interrupted flag is not passed on; every stop reports the same status.
        TtsService.notifyStatus(this.service, 6, utteranceId);
    }//onStop
}//TtsCallback

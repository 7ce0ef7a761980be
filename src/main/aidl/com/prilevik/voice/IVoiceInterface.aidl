package com.prilevik.voice;

import com.prilevik.voice.IOnVoiceListener;

// Commands that a client sends to the voice service.
interface IVoiceInterface {
    void registerListener(IOnVoiceListener listener);
    void unregisterListener(IOnVoiceListener listener);
    void wakeUp();
    void startRecord();
    void vadEnd();
    void stopTTS();
    void stopAudio();
}

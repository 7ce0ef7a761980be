package com.prilevik.voice;

// Events that the voice service sends to a registered client.
interface IOnVoiceListener {
    void onRecordStart();
    void onRecordStop();
    void onVolume(int volume);
    void onStreaming(String streamResult, boolean isLast);
    void onRecognizeResult(String recognize);
    void onAudioPlayStart();
    void onAudioPlayStop();
    void onAudioPlayComplete();
    void onTtsStart();
    void onTtsStop();
    void onError(int errCode);
    void onOpenApp(String packageName, String activityName);
}

/*
 * Lets an app drive a voice service that runs in another package over AIDL, and passes that
 * service's events back to the app. The service is bound with bindService(). Once the connection
 * arrives, mServiceConnection stores the proxy, watches it for death, registers mOnVoiceListener
 * and tells the OnBindServiceListener. The command methods read the stored proxy and only log when
 * it is null. Events from the service enter through mOnVoiceListener and go to the single
 * OnVoiceAssistantListener. If the service process dies, the proxy is cleared and the service is
 * bound again.
 */
package com.prilevik.voice.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prilevik.voice.IOnVoiceListener;
import com.prilevik.voice.IVoiceInterface;

/**
 * Client for the voice service in package com.prilevik.voice. It binds to the service, forwards
 * commands over IVoiceInterface and passes the service's callbacks to one
 * OnVoiceAssistantListener.
 */
public class VoiceManager {

    /**
     * Tag used for every log message from this class.
     */
    private final String TAG = "VoiceAssistantLibrary";

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static VoiceManager singleton;

    /**
     * Binding and unbinding go through this context's application context, not this context
     * itself.
     */
    private VoiceManager(Context context) {
        mContext = context;
    }

    /**
     * The second null check, made inside the lock, stops two threads that both saw null from
     * creating two instances. Only the first caller's context is kept. Later calls ignore their
     * argument and return the existing instance.
     */
    public static VoiceManager getInstance(Context context) {
        if (singleton == null) {
            synchronized (VoiceManager.class) {
                if (singleton == null) {
                    singleton = new VoiceManager(context);
                }
            }
        }
        return singleton;
    }

    private Context mContext;
    /**
     * Proxy to the service. It is null before a connection and after unbind, binder death or
     * disconnect, so every use checks it first.
     */
    private IVoiceInterface mVoiceInterface;
    private OnBindServiceListener mOnBindServiceListener;
    /**
     * Holds only one listener. A new call replaces the old one, and null stops events from being
     * passed on.
     */
    private OnVoiceAssistantListener mOnVoiceAssistantListener;

    public void setOnVoiceAssistantListener(OnVoiceAssistantListener listener) {
        this.mOnVoiceAssistantListener = listener;
    }

    public void setOnBindServiceListener(OnBindServiceListener onBindServiceListener) {
        this.mOnBindServiceListener = onBindServiceListener;
    }

    /**
     * Setting the package makes the intent explicit, so only a service in that package can match.
     * BIND_AUTO_CREATE starts the service if it is not running. The result arrives later, in
     * mServiceConnection.
     */
    public void bindService() {
        Log.i(TAG, "bindService");
        Intent intent = new Intent("pvr.intent.action.VOICE_SERVICE");
        intent.setPackage("com.prilevik.voice");
        mContext.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The remote listener is removed before unbinding, because the proxy is cleared afterwards and
     * could no longer reach the service. Android does not call onServiceDisconnected for an
     * explicit unbind, so the OnBindServiceListener is not told.
     */
    public void unbindService() {
        Log.i(TAG, "unbindService");
        unregisterRemoteListener();
        mContext.getApplicationContext().unbindService(mServiceConnection);
        mVoiceInterface = null;
    }

    /**
     * Skipped when there is no proxy or its binder is dead, because a call across a dead binder
     * would fail.
     */
    private void unregisterRemoteListener() {
        if (mVoiceInterface != null && mVoiceInterface.asBinder().isBinderAlive()) {
            try {
                mVoiceInterface.unregisterListener(mOnVoiceListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The field is copied to a local first, so binderDied clearing it between the check and the
     * call cannot cause a NullPointerException. The other command methods use the same pattern. A
     * RemoteException is only printed, so the caller gets no sign that the call failed.
     */
    public void wakeUp() {
        try {
            IVoiceInterface service = mVoiceInterface;
            if (null != service) {
                service.wakeUp();
            } else {
                Log.e(TAG, "IVoiceInterface is null.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startRecord() {
        try {
            IVoiceInterface service = mVoiceInterface;
            if (null != service) {
                service.startRecord();
            } else {
                Log.e(TAG, "IVoiceInterface is null.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void vadEnd() {
        try {
            IVoiceInterface service = mVoiceInterface;
            if (null != service) {
                service.vadEnd();
            } else {
                Log.e(TAG, "IVoiceInterface is null.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopTTS() {
        try {
            IVoiceInterface service = mVoiceInterface;
            if (null != service) {
                service.stopTTS();
            } else {
                Log.e(TAG, "IVoiceInterface is null.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopAudio() {
        try {
            IVoiceInterface service = mVoiceInterface;
            if (null != service) {
                service.stopAudio();
            } else {
                Log.e(TAG, "IVoiceInterface is null.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on a binder thread when the service process dies. It returns early if the proxy is
     * already gone. Otherwise it unlinks, clears the proxy and binds again.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.i(TAG, "binderDied");
            if (mVoiceInterface == null)
                return;
            mVoiceInterface.asBinder().unlinkToDeath(mDeathRecipient, 0);
            mVoiceInterface = null;
            // The new connection arrives through onServiceConnected, which links and registers
            // again.
            bindService();
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // For a binder from another process, asInterface wraps it in a proxy.
            mVoiceInterface = IVoiceInterface.Stub.asInterface(service);
            try {
                // If linking throws because the binder is already dead, the registration on the
                // next line is skipped.
                mVoiceInterface.asBinder().linkToDeath(mDeathRecipient, 0);
                mVoiceInterface.registerListener(mOnVoiceListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Called even if linking or registering failed above.
            if (mOnBindServiceListener != null) {
                mOnBindServiceListener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            try {
                // binderDied may already have cleared the interface
                if (mVoiceInterface != null) {
                    mVoiceInterface.unregisterListener(mOnVoiceListener);
                    mVoiceInterface = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Called after the proxy has been cleared, so command methods called from this
            // callback only log.
            if (mOnBindServiceListener != null) {
                mOnBindServiceListener.onServiceDisconnected();
            }
        }
    };

    /**
     * The callback object the service calls into. Each method reads mOnVoiceAssistantListener on
     * every call, so a replaced listener takes effect at once. The calls arrive on binder threads,
     * not the main thread.
     */
    private IOnVoiceListener mOnVoiceListener = new IOnVoiceListener.Stub() {

        @Override
        public void onRecordStart() throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onRecordStart();
            }
        }

        @Override
        public void onRecordStop() throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onRecordStop();
            }
        }

        @Override
        public void onVolume(int volume) throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onVolume(volume);
            }
        }

        @Override
        public void onStreaming(String streamResult, boolean isLast) throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onStreaming(streamResult, isLast);
            }
        }

        @Override
        public void onRecognizeResult(String recognize) throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onRecognizeResult(recognize);
            }
        }

        @Override
        public void onAudioPlayStart() throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onAudioPlayStart();
            }
        }

        @Override
        public void onAudioPlayStop() throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onAudioPlayStop();
            }
        }

        @Override
        public void onAudioPlayComplete() throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onAudioPlayComplete();
            }
        }

        @Override
        public void onTtsStart() throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onTtsStart();
            }
        }

        @Override
        public void onTtsStop() throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onTtsStop();
            }
        }

        @Override
        public void onError(int errCode) throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onError(errCode);
            }
        }

        @Override
        public void onOpenApp(String packageName, String activityName) throws RemoteException {
            if (mOnVoiceAssistantListener != null) {
                mOnVoiceAssistantListener.onOpenApp(packageName, activityName);
            }
        }
    };

    /**
     * The app-facing events, one for each IOnVoiceListener method, called on binder threads.
     */
    public interface OnVoiceAssistantListener {
        void onRecordStart();

        void onRecordStop();

        void onVolume(int volume);

        void onStreaming(String streamResult, boolean isLast);

        void onRecognizeResult(String nlu);

        void onAudioPlayStart();

        void onAudioPlayStop();

        void onAudioPlayComplete();

        void onTtsStart();

        void onTtsStop();

        void onError(int errCode);

        /**
         * The second parameter receives the activityName value that onOpenApp is given.
         */
        void onOpenApp(String packageName, String componentName);
    }

    /**
     * Reports changes to the binding. onServiceDisconnected fires only when the connection is
     * lost, not after unbindService.
     */
    public interface OnBindServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }
}

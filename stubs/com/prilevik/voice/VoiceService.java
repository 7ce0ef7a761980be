// Stand-in of the voice service app (package com.prilevik.voice), which can't be had here. It is
// built with the tests and the example only, never into the library's jar.
package com.prilevik.voice;

import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's binder: keeps the registered listeners, records each command it receives, sends
 * the events that its host asks for and can play its process dying.
 */
public class VoiceService extends IVoiceInterface.Stub {

    /** One event, sent to one listener. */
    public interface Event {
        void sendTo(IOnVoiceListener listener) throws RemoteException;
    }

    private final RemoteCallbackList<IOnVoiceListener> listeners = new RemoteCallbackList<>();
    private final List<String> commands = new ArrayList<>();
    private final List<IBinder.DeathRecipient> deathRecipients = new ArrayList<>();
    private boolean alive = true;

    @Override
    public void registerListener(IOnVoiceListener listener) {
        listeners.register(listener);
    }

    @Override
    public void unregisterListener(IOnVoiceListener listener) {
        listeners.unregister(listener);
    }

    @Override
    public void wakeUp() {
        commands.add("wakeUp");
    }

    @Override
    public void startRecord() {
        commands.add("startRecord");
    }

    @Override
    public void vadEnd() {
        commands.add("vadEnd");
    }

    @Override
    public void stopTTS() {
        commands.add("stopTTS");
    }

    @Override
    public void stopAudio() {
        commands.add("stopAudio");
    }

    /** The commands received so far, in order. */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    public int listenerCount() {
        return listeners.getRegisteredCallbackCount();
    }

    /** Sends the event to every registered listener. */
    public void send(Event event) throws RemoteException {
        int n = listeners.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                event.sendTo(listeners.getBroadcastItem(i));
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    /** Plays the service process dying: the binder is no longer alive and its death recipients run. */
    public void die() {
        alive = false;
        List<IBinder.DeathRecipient> toCall = new ArrayList<>(deathRecipients);
        deathRecipients.clear();
        for (IBinder.DeathRecipient recipient : toCall) {
            recipient.binderDied();
        }
    }

    @Override
    public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
        // Unlike android.os.Binder, whose linkToDeath does nothing for a local object, this stub
        // keeps the recipient so die() can run it.
        deathRecipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
        // android.os.Binder always returns true here, but this stub returns false for a recipient
        // that was never linked or has already run.
        return deathRecipients.remove(recipient);
    }

    @Override
    public boolean isBinderAlive() {
        // Binder always reports true, but this stub reports false once die() has run.
        return alive;
    }
}

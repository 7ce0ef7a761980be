/*
 * Drives the host app's side of the voice link under Robolectric and prints each step, with a
 * VoiceService binder handed out as the answer to the voice-service bind. It gets the VoiceManager
 * singleton and attaches proxy listeners that print every callback. It then walks through a
 * command before binding, the bind, the five commands, events pushed from the service, a faked
 * process death with a second binder set up for the rebind, and the unbind. idle() drains the main
 * looper after each bind, death and unbind, because Robolectric runs the connection callbacks only
 * when that looper is idled.
 */
package com.prilevik.voice.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.prilevik.voice.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The host app's part, under Robolectric, with the stand-in voice service of stubs/ answering the
 * bind. Run it with: mvn -B test -Dtest=VoiceManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceManagerExample {

    /**
     * The shadow hands out the stub only for a bind intent equal to this one, so its action and
     * package must match what VoiceManager binds with.
     */
    private static final Intent VOICE_SERVICE =
            new Intent("pvr.intent.action.VOICE_SERVICE").setPackage("com.prilevik.voice");
    private static final ComponentName COMPONENT =
            new ComponentName("com.prilevik.voice", "com.prilevik.voice.VoiceService");

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so the library's log lines appear among the
        // printed steps.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        VoiceService service = new VoiceService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(VOICE_SERVICE, COMPONENT, service);

        VoiceManager voice = VoiceManager.getInstance(app);
        voice.setOnBindServiceListener(printing(VoiceManager.OnBindServiceListener.class));
        voice.setOnVoiceAssistantListener(printing(VoiceManager.OnVoiceAssistantListener.class));

        System.out.println("-- a command before binding is logged and dropped");
        // As VoiceManagerTest checks, this command never reaches the service.
        voice.wakeUp();

        System.out.println("-- bind");
        voice.bindService();
        idle();

        System.out.println("-- the five commands");
        voice.wakeUp();
        voice.startRecord();
        voice.vadEnd();
        voice.stopTTS();
        voice.stopAudio();
        System.out.println("service received: " + service.commands());

        System.out.println("-- events from the service");
        service.send(l -> l.onRecordStart());
        service.send(l -> l.onVolume(42));
        service.send(l -> l.onStreaming("turn on", false));
        service.send(l -> l.onStreaming("turn on the light", true));
        service.send(l -> l.onRecognizeResult("turn on the light"));
        service.send(l -> l.onRecordStop());
        service.send(l -> l.onError(3));
        service.send(l -> l.onOpenApp("com.example.music", "com.example.music.PlayerActivity"));

        System.out.println("-- the service process dies; a new one answers the rebind");
        VoiceService restarted = new VoiceService();
        // Registered before die(), so the rebind that follows the death finds the new binder and
        // not the dead one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(VOICE_SERVICE, COMPONENT, restarted);
        service.die();
        idle();
        voice.wakeUp();
        System.out.println("restarted service received: " + restarted.commands());

        System.out.println("-- unbind");
        voice.unbindService();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener that prints each callback with its arguments. */
    private static <T> T printing(Class<T> type) {
        // Returns null for every call, which suits callbacks with no result; args is null for
        // methods with no parameters, hence the check.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    System.out.println("app: " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                }));
    }
}

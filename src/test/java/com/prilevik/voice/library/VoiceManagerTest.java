/*
 * Checks the library's jobs against a VoiceService binder that Robolectric hands out for the
 * voice-service intent. Each test records every callback of both listeners, as a string, in one
 * list. It also reads the stub's received commands and registered-listener count. bind() and
 * idle() must run in that order, because Robolectric delivers the connection callbacks only when
 * the main looper is idled. The bound flag lets tearDown unbind the singleton so that no binding
 * carries over into the next test.
 */
package com.prilevik.voice.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.prilevik.voice.VoiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's jobs, with the stand-in of stubs/ as the voice service. */
@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {

    private static final Intent VOICE_SERVICE =
            new Intent("pvr.intent.action.VOICE_SERVICE").setPackage("com.prilevik.voice");
    private static final ComponentName COMPONENT =
            new ComponentName("com.prilevik.voice", "com.prilevik.voice.VoiceService");

    /**
     * Shared by both recording proxies, so the order across the two listeners is kept, for example
     * onVolume(7) gives "onVolume [7]".
     */
    private final List<String> calls = new ArrayList<>();
    private Application app;
    private VoiceService service;
    private VoiceManager voice;
    private boolean bound;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh binder, mapped before any bind so the first bind receives it.
        service = answerBind();
        // The singleton outlives a test; its listeners are set anew each time.
        voice = VoiceManager.getInstance(app);
        voice.setOnBindServiceListener(record(VoiceManager.OnBindServiceListener.class));
        voice.setOnVoiceAssistantListener(record(VoiceManager.OnVoiceAssistantListener.class));
    }

    @After
    public void tearDown() {
        if (bound) {
            voice.unbindService();
            idle();
        }
    }

    @Test
    public void bindServiceRegistersListenerAndReportsConnected() {
        bind();
        assertEquals(1, service.listenerCount());
        assertEquals(List.of("onServiceConnected"), calls);
    }

    @Test
    public void commandsReachServiceInOrderOnlyWhenBound() {
        // Nothing is bound yet, so the command must not arrive.
        voice.stopAudio();
        assertEquals(List.of(), service.commands());

        bind();
        voice.wakeUp();
        voice.startRecord();
        voice.vadEnd();
        voice.stopTTS();
        voice.stopAudio();
        assertEquals(List.of("wakeUp", "startRecord", "vadEnd", "stopTTS", "stopAudio"), service.commands());
    }

    @Test
    public void eventsReachListenerWithArgumentsAndAreDroppedWithoutOne() throws Exception {
        bind();
        // Drops onServiceConnected so the list holds only the events.
        calls.clear();
        service.send(l -> l.onRecordStart());
        service.send(l -> l.onRecordStop());
        service.send(l -> l.onVolume(7));
        service.send(l -> l.onStreaming("hel", false));
        service.send(l -> l.onStreaming("hello", true));
        service.send(l -> l.onRecognizeResult("hello"));
        service.send(l -> l.onAudioPlayStart());
        service.send(l -> l.onAudioPlayStop());
        service.send(l -> l.onAudioPlayComplete());
        service.send(l -> l.onTtsStart());
        service.send(l -> l.onTtsStop());
        service.send(l -> l.onError(5));
        service.send(l -> l.onOpenApp("com.example.app", "com.example.app.Main"));
        assertEquals(List.of("onRecordStart", "onRecordStop", "onVolume [7]", "onStreaming [hel, false]",
                "onStreaming [hello, true]", "onRecognizeResult [hello]", "onAudioPlayStart",
                "onAudioPlayStop", "onAudioPlayComplete", "onTtsStart", "onTtsStop", "onError [5]",
                "onOpenApp [com.example.app, com.example.app.Main]"), calls);

        calls.clear();
        // With no listener, events are dropped without error and nothing is recorded.
        voice.setOnVoiceAssistantListener(null);
        service.send(l -> l.onOpenApp("com.example.app", "com.example.app.Main"));
        assertEquals(List.of(), calls);
    }

    @Test
    public void unbindServiceUnregistersListener() {
        bind();
        // Robolectric by default calls onServiceDisconnected on unbind, which a real unbind does
        // not. Turning this off leaves calls with only onServiceConnected, so the assertions check
        // the manager's own unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        voice.unbindService();
        // Cleared before the asserts, so tearDown does not unbind a second time.
        bound = false;
        assertEquals(0, service.listenerCount());
        idle();
        voice.wakeUp();
        // After the unbind, the later assertion shows that the death neither rebinds nor reports a
        // connection.
        service.die();
        idle();
        assertEquals(List.of(), service.commands());
        assertEquals(List.of("onServiceConnected"), calls);
    }

    @Test
    public void serviceDeathRebindsAndRegistersAgain() {
        bind();
        // Mapped before the death, so the rebind receives this binder.
        VoiceService restarted = answerBind();
        service.die();
        idle();
        assertEquals(List.of("onServiceConnected", "onServiceConnected"), calls);
        assertEquals(1, restarted.listenerCount());
        voice.wakeUp();
        assertEquals(List.of("wakeUp"), restarted.commands());
        assertEquals(List.of(), service.commands());
    }

    @Test
    public void connectionLostDropsInterfaceAndDeathThenDoesNotRebind() {
        bind();
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // Calling the last bound connection directly imitates the system reporting a lost
        // connection with no binderDied.
        connections.get(connections.size() - 1).onServiceDisconnected(COMPONENT);
        assertEquals(List.of("onServiceConnected", "onServiceDisconnected"), calls);
        assertEquals(0, service.listenerCount());
        voice.wakeUp();
        assertEquals(List.of(), service.commands());

        // The interface is already gone, so the death that follows binds no second time.
        service.die();
        idle();
        assertEquals(List.of("onServiceConnected", "onServiceDisconnected"), calls);
    }

    private VoiceService answerBind() {
        VoiceService answer = new VoiceService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(VOICE_SERVICE, COMPONENT, answer);
        return answer;
    }

    /**
     * bound is set before idle(), so tearDown still unbinds if the connection callback throws.
     */
    private void bind() {
        voice.bindService();
        bound = true;
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener that records each call with its arguments. */
    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    // A no-argument call is recorded as the bare method name, otherwise as the
                    // name plus a space and Arrays.toString of the arguments.
                    calls.add(args == null ? method.getName() : method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
    }
}

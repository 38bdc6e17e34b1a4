/*
 * Drives one end-to-end SIP scenario in the running panel app. A master connection and a second
 * in-process SIP core (Peer) are set up first. Then the master's commands place, hang up and
 * redial calls, the peer places a call that is accepted through the notification bar, and the
 * setup commands restart and stop SIP. Progress is read from three places: the panel's sticky
 * SipRegState and CallStateEvent on the default event bus, the peer's queues of call states and
 * incoming calls, and the replies the master prints. Each wait runs the app's main looper, so
 * commands and callbacks are handled on the test thread in between.
 */
package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.SipFragment;
import com.weltero.tpcontrol.fragments.TopNotificationFragment;
import com.weltero.tpcontrol.sip.bus.CallStateEvent;
import com.weltero.tpcontrol.sip.bus.SipRegState;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.master.StandInMaster;

/**
 * SIP in the running app: SIP is enabled through the settings before the start, the stand-in
 * master on 127.0.0.1 (behind a licence the test sets up) sends the SIP commands and prints the
 * replies, and a second SIP core in this process
 * (the stand-in's registrar joins them) is the other end of the calls. The window is written to
 * target/sip-call.png (call screen in a call) and target/sip-incoming.png (incoming-call bar).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumentedPackages gives this class a sandbox of its own: the command handlers (which keep the
// Preferences of the Application they were built in) and the event bus are process-wide, and
// another app start in a shared sandbox would leave its own behind.
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "org.linphone")
public class SipTest {

    /**
     * Default bus the app posts its sticky SIP events to; regState() and callState() read the
     * latest ones from it.
     */
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Owns the master connection and the lines it prints; started first in the test and stopped
     * last in tearDown().
     */
    private final MasterOutput output = new MasterOutput();
    private StandInMaster master;
    private Peer peer;

    /**
     * Runs after a pass or a failure alike; peer stays null if its constructor threw, because the
     * field is assigned only when the constructor returns, and closing it ends its thread.
     */
    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
        output.stop();
    }

    @Test(timeout = 180000)
    public void sipRegistersCallsAnswersAndReportsToTheMaster() throws Throwable {
        // The master must run before the preferences are written, because its port goes into
        // key_local_port, and before the Peer is built, which registers through it.
        master = output.start(0);
        // commit() writes synchronously, so the app started below already finds these SIP account
        // and master address settings at its first start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_local_host", "127.0.0.1")
                .putString("key_local_port", Integer.toString(master.getPort()))
                .putBoolean("key_sip_enabled", true)
                .putBoolean("key_sip_enable_build_in_ui", true)
                .putString("key_sip_username", "panel")
                .putString("key_sip_password", "secret")
                .putString("key_sip_domain", "sip.test")
                .commit();
        // Built before the app starts; the constructor returns only after the peer's own
        // registration succeeded within 10 seconds.
        peer = new Peer("peer", "sip.test");

        MainActivity activity = PanelStart.startActivity().get();
        waitFor("panel up", PanelStart::isPanelUp);
        // behind the licence, so that the panel takes the master's commands
        output.setUpLicence(master);
        output.forget();
        // The player is read only after a master line starting with end of parameters has arrived
        // since forget().
        output.await(line -> line.startsWith("end of parameters"), "end of parameters");
        Tp4Player player = Application.getTasksFragment().getTp4Player();
        FragmentManager fm = activity.getFragmentManager();

        // registration: SIP setup page's status channel 417 and the call screen's indicator
        Integer statusChannel = ModelsHelper.createPortCode((short) 0, (short) 417);
        waitFor("channel 417 on", () -> player.channelManager.getChannel(statusChannel));
        master.execute("command 1 TPCSIP-SHOW");
        // Both the fragment and its view must exist; sipView below is taken once and reused for
        // every later check, so the call screen must stay this same fragment instance.
        waitFor("call screen shown", () -> fm.findFragmentById(R.id.sip_container) instanceof SipFragment
                && fm.findFragmentById(R.id.sip_container).getView() != null);
        View sipView = fm.findFragmentById(R.id.sip_container).getView();
        // Green means registered; the comparison goes by the drawable's constant state, see
        // sameDrawable().
        assertSameDrawable(R.drawable.indicator_green, ((ImageView) sipView.findViewById(R.id.sip_indicator_image)).getDrawable());

        // ^PHN-CALL: the call rings at the peer, the screen shows the outgoing call, then the talk
        LinphoneCall atPeer = peer.awaitCall(() -> master.execute("command 1 ^PHN-CALL,peer"));
        waitFor("remote ringing", () -> callState() == LinphoneCall.State.OutgoingRinging);
        waitFor("outgoing call view", () -> sipView.findViewById(R.id.sip_outgoing_call).getVisibility() == View.VISIBLE);
        // While ringing, the outgoing view is shown and the in-call view sip_call is GONE, not
        // merely hidden.
        assertEquals(View.GONE, sipView.findViewById(R.id.sip_call).getVisibility());
        // Only queued to the peer thread, so the accept happens on that thread's next round, not
        // here.
        peer.accept(atPeer);
        waitFor("talking", () -> callState() == LinphoneCall.State.StreamsRunning);
        waitFor("call controls", () -> sipView.findViewById(R.id.sip_menu).getVisibility() == View.VISIBLE
                && sipView.findViewById(R.id.audio_icon).getVisibility() == View.VISIBLE);
        // After answering, the outgoing view is INVISIBLE rather than GONE, so it still keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, sipView.findViewById(R.id.sip_outgoing_call).getVisibility());
        PanelStart.writePng(activity.getWindow().getDecorView(), "target/sip-call.png");

        // ?PHN-LINESTATE is answered to the master
        master.execute("command 1 ?PHN-LINESTATE");
        // The reply carries the call's state and the account user name from key_sip_username.
        assertEquals("^PHN-LINESTATE,0,CONNECTED,SIP,panel", output.awaitSent("^PHN-LINESTATE"));

        master.execute("command 1 ^PHN-HANGUP");
        // awaitState() throws away every other state it polls, including those left from this
        // call's setup, so only CallEnd ends the wait.
        assertEquals(LinphoneCall.State.CallEnd, peer.awaitState(LinphoneCall.State.CallEnd));
        // The panel's own sticky state is waited for separately, since the peer's CallEnd does not
        // tell when the panel released the call.
        waitFor("call released", () -> callState() == LinphoneCall.State.CallReleased);

        // REDIAL: echoed to the master and the last address is called again
        LinphoneCall redialed = peer.awaitCall(() -> master.execute("command 1 ^PHN-REDIAL"));
        // The echoed address is the one the earlier ^PHN-CALL dialled, which shows the panel kept
        // the last address.
        assertEquals("^PHN-REDIAL,peer", output.awaitSent("^PHN-REDIAL"));
        // At the peer the remote side is the caller, so its user name is the panel's account user.
        assertEquals("panel", redialed.getRemoteAddress().getUserName());
        // The peer ends this call while it is still ringing there, without ever accepting it.
        peer.terminate(redialed);
        waitFor("redial ended", () -> callState() == LinphoneCall.State.CallReleased);

        // an incoming call shows the bar; accept connects it
        peer.call("panel");
        waitFor("incoming", () -> callState() == LinphoneCall.State.IncomingReceived);
        // notif_buttons must be visible, not just the bar, because the accept button inside it is
        // clicked next.
        waitFor("bar with buttons", () -> {
            Fragment bar = fm.findFragmentById(R.id.notif_top_container);
            return bar instanceof TopNotificationFragment && bar.getView() != null
                    && bar.getView().findViewById(R.id.notif_buttons).getVisibility() == View.VISIBLE;
        });
        PanelStart.writePng(activity.getWindow().getDecorView(), "target/sip-incoming.png");
        // performClick() runs the button's click handler directly on the test thread.
        fm.findFragmentById(R.id.notif_top_container).getView().findViewById(R.id.notif_btn_one).performClick();
        // States left from the redial, which was never accepted and so never reached
        // StreamsRunning, are skipped by awaitState().
        assertEquals(LinphoneCall.State.StreamsRunning, peer.awaitState(LinphoneCall.State.StreamsRunning));
        waitFor("talking", () -> callState() == LinphoneCall.State.StreamsRunning);
        waitFor("call controls", () -> sipView.findViewById(R.id.sip_menu).getVisibility() == View.VISIBLE);

        // ^PHN-CALL is skipped while a call runs
        master.execute("command 1 ^PHN-CALL,peer");
        // A fixed second of looper time gives the command its chance to place a call; an empty
        // incoming queue afterwards shows that no call reached the peer.
        PanelStart.runLooper(1000);
        assertTrue(peer.incoming.isEmpty());
        assertEquals(LinphoneCall.State.StreamsRunning, callState());
        master.execute("command 1 ^PHN-HANGUP");
        waitFor("call released", () -> callState() == LinphoneCall.State.CallReleased);

        // the setup commands stop SIP; SETUP-ENABLE starts it again with the new settings: a port of
        // 0 turns the transport off, so the registration fails, and with 5060 it succeeds again
        ImageView indicator = sipView.findViewById(R.id.sip_indicator_image);
        // The waits come only after ENABLE, so the port is checked as it stands when SIP is
        // restarted.
        master.execute("command 1 ^PHN-SETUP-PORT,0");
        master.execute("command 1 ^PHN-SETUP-ENABLE");
        waitFor("registration failed", () -> regState() == LinphoneCore.RegistrationState.RegistrationFailed);
        // A short extra looper run lets the channel and indicator follow the failed registration
        // before they are asserted.
        PanelStart.runLooper(100);
        assertFalse(player.channelManager.getChannel(statusChannel));
        assertSameDrawable(R.drawable.indicator_red, indicator.getDrawable());
        master.execute("command 1 ^PHN-SETUP-PORT,5060");
        master.execute("command 1 ^PHN-SETUP-ENABLE");
        // One condition for both, since the channel and the indicator may change in either order.
        waitFor("registered again", () -> player.channelManager.getChannel(statusChannel)
                && sameDrawable(R.drawable.indicator_green, indicator.getDrawable()));
        // SETUP-DISABLE stops SIP: the enabled (416) and registered (417) channels go off
        master.execute("command 1 ^PHN-SETUP-DISABLE");
        // Port 0, channel 416 is the SIP-enabled flag, built the same way as the status channel.
        Integer enabledChannel = ModelsHelper.createPortCode((short) 0, (short) 416);
        waitFor("SIP off", () -> !player.channelManager.getChannel(enabledChannel));
        // 417 is asserted once, after 416 is seen off, without a wait of its own.
        assertFalse(player.channelManager.getChannel(statusChannel));
    }

    /**
     * The panel's last registration state, or null before any was posted, which keeps every
     * waitFor on it false.
     */
    private LinphoneCore.RegistrationState regState() {
        SipRegState event = eventBus.getStickyEvent(SipRegState.class);
        return event == null ? null : event.state;
    }

    /**
     * The panel's last call state; null before the first call event, so waits on it keep looping
     * instead of throwing.
     */
    private LinphoneCall.State callState() {
        CallStateEvent event = eventBus.getStickyEvent(CallStateEvent.class);
        return event == null ? null : event.getState();
    }

    /**
     * assertNotNull fails on its own when the view shows no drawable at all.
     */
    private static void assertSameDrawable(int expectedId, Drawable actual) {
        assertNotNull(actual);
        assertTrue(sameDrawable(expectedId, actual));
    }

    /**
     * Drawables loaded from one resource share the ConstantState cached by Resources, so identity
     * of the constant states tells which resource the view shows without comparing pixels; a null
     * actual gives false.
     */
    private static boolean sameDrawable(int expectedId, Drawable actual) {
        Drawable expected = RuntimeEnvironment.getApplication().getResources().getDrawable(expectedId, null);
        return actual != null && expected.getConstantState() == actual.getConstantState();
    }

    /**
     * Every wait in this test uses the same 30000 limit in PanelStart.waitFor, with the
     * description used when it fails.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        PanelStart.waitFor(what, 30000, condition);
    }

    /**
     * The other end of the calls: a SIP core of its own, registered as user@domain, driven on its
     * own thread.
     */
    private static final class Peer implements LinphoneCoreListener {
        /**
         * Work for the core, run on the peer thread between iterate() calls, so after construction
         * the core is touched only from that thread.
         */
        private final LinkedBlockingQueue<Runnable> actions = new LinkedBlockingQueue<>();
        /**
         * Calls that reached IncomingReceived, in arrival order; filled by callState() on the peer
         * thread and polled by the test thread.
         */
        private final BlockingQueue<LinphoneCall> incoming = new LinkedBlockingQueue<>();
        /**
         * Every call state the peer core reports, for every call; never cleared, so awaitState()
         * consumes it from the front.
         */
        private final BlockingQueue<LinphoneCall.State> states = new LinkedBlockingQueue<>();
        private final Thread thread;
        /**
         * Cleared by close(); the loop sees this at most one 10 ms round later and then destroys
         * the core on its own thread.
         */
        private volatile boolean running = true;
        /**
         * Written on the peer thread by registrationState() and read by the constructor on the
         * test thread, hence volatile.
         */
        private volatile boolean registered;
        private LinphoneCore core;

        Peer(String user, String domain) throws Exception {
            LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
            core = factory.createLinphoneCore(this, null, null, null, RuntimeEnvironment.getApplication());
            // Credentials for the peer's account; the proxy config below registers sip:user@domain
            // with sip:domain as proxy.
            core.addAuthInfo(factory.createAuthInfo(user, "pw", null, "sip:" + domain));
            LinphoneProxyConfig cfg = core.createProxyConfig("sip:" + user + "@" + domain, "sip:" + domain, "", true);
            core.addProxyConfig(cfg);
            core.setDefaultProxyConfig(cfg);
            // Each round drains the queued actions, then lets the core work through iterate(), 10
            // ms apart; the listener callbacks below run inside iterate() on this thread.
            thread = new Thread(() -> {
                while (running) {
                    Runnable action;
                    while ((action = actions.poll()) != null) {
                        action.run();
                    }
                    core.iterate();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread at once and skips core.destroy().
                        return;
                    }
                }
                core.destroy();
            }, "peer");
            thread.start();
            // Waits only by sleeping, without running the app's looper, for up to 10 seconds.
            long end = System.currentTimeMillis() + 10000;
            while (!registered && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue("peer registered", registered);
        }

        /** Runs the trigger on the panel and waits (running the app) for the call it places here. */
        LinphoneCall awaitCall(ThrowingRunnable trigger) throws Throwable {
            incoming.clear();
            trigger.run();
            long end = System.currentTimeMillis() + 30000;
            LinphoneCall call;
            while ((call = incoming.poll()) == null) {
                // Checked every round, so a missing call fails after about 30 seconds rather than
                // at the test's own timeout.
                assertTrue("no call reached the peer", System.currentTimeMillis() < end);
                // Running the main looper lets the app handle the trigger and place its call.
                PanelStart.runLooper(50);
            }
            return call;
        }

        LinphoneCall.State awaitState(LinphoneCall.State wanted) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                // Non-matching states are thrown away; the looper runs only when the queue is
                // empty, so queued states are drained without delay. Example: IncomingReceived,
                // Connected, StreamsRunning queued with StreamsRunning wanted returns on the third
                // poll.
                LinphoneCall.State state = states.poll();
                if (state == wanted) {
                    return state;
                }
                assertTrue("peer never reached " + wanted, System.currentTimeMillis() < end);
                if (state == null) {
                    PanelStart.runLooper(50);
                }
            }
        }

        void accept(LinphoneCall call) {
            actions.add(() -> {
                try {
                    // Call params derived from the incoming call; an exception becomes an
                    // AssertionError on the peer thread, which ends that thread, not the test.
                    core.acceptCallWithParams(call, core.createCallParams(call));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }

        void terminate(LinphoneCall call) {
            actions.add(() -> core.terminateCall(call));
        }

        void call(String address) {
            actions.add(() -> {
                try {
                    // interpretUrl turns the given name into an address, and the null argument
                    // asks for params not tied to an existing call.
                    core.inviteAddressWithParams(core.interpretUrl(address), core.createCallParams(null));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }

        void close() throws InterruptedException {
            running = false;
            // Waits up to 5 seconds for the loop to end and destroy the core, then returns either
            // way.
            thread.join(5000);
        }

        @Override
        public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
        }

        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
            // Follows the latest report, so any later state other than RegistrationOk sets it back
            // to false.
            registered = state == LinphoneCore.RegistrationState.RegistrationOk;
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Every state is queued, so an IncomingReceived call appears in both queues.
            states.add(state);
            if (state == LinphoneCall.State.IncomingReceived) {
                incoming.add(call);
            }
        }
    }
}

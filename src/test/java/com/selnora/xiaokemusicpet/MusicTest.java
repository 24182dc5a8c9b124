/*
 * Robolectric tests of the music panel. Each test prepares the app with AppFixture and may publish
 * a media session, then starts PetService and taps the pet to open the panel. It then reads the
 * panel's text, clicks its buttons and checks MusicBridge.message, the session's transport
 * controls or the broadcasts sent. Delayed work runs only when idle advances the main looper
 * clock, so the 1000 and 1600 ms waits decide what the bridge has seen by each assertion.
 */
package com.selnora.xiaokemusicpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTransportControls;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Actions the test session advertises. Passing 0 instead advertises none, and that is what
     * gets the last control of the controls test refused.
     */
    private static final long TRANSPORT = PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
    private Application app;
    private MusicBridge bridge;

    @Before
    public void setUp() throws Exception {
        app = AppFixture.petReady();
        bridge = MusicBridge.get(app);
    }

    /** Starts the pet and opens its music panel with a tap. */
    private View panel() {
        // Creating the service builds the overlay, whose root holds the pet at index 0 and the
        // music panel at index 2. The first tap on the pet makes the panel visible.
        Robolectric.buildService(PetService.class).create();
        LinearLayout root = AppFixture.overlay(app);
        AppFixture.tap(root.getChildAt(0));
        return root.getChildAt(2);
    }

    private void idle(long millis) {
        // Runs each main-looper task that falls due within the given span of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void panelShowsTheNetEaseSessionOrElseItsNotification() {
        // Position 50,000 of 200,000 ms shows as 0:50 and 3:20. The asserted progress of 250
        // equals 50,000 × 1000 / 200,000.
        AppFixture.session(app, "1001", "小壳的午后", "壳壳乐队", 200_000, PlaybackState.STATE_PLAYING, 50_000, TRANSPORT);
        View panel = panel();
        String text = AppFixture.text(panel);
        assertTrue(text.startsWith("正在播放 · 网易云音乐\n小壳的午后\n壳壳乐队\n0:50\n3:20\n"));
        assertEquals(250, ((ProgressBar) ((LinearLayout) panel).getChildAt(2)).getProgress());
    }

    @Test
    public void withoutASessionTheNotificationFillsThePanel() {
        // Listener access is granted so that the notification posted below can fill the panel when
        // no session exists.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, MusicNotificationListener.class), true);
        View panel = panel();
        // The listener is driven by hand: the created service gets the notification through a
        // direct onNotificationPosted call.
        Robolectric.buildService(MusicNotificationListener.class).create().get().onNotificationPosted(notification());
        // The notification carries no duration or position, so both times read --:--. The panel
        // text also serves as the failure message.
        assertTrue(AppFixture.text(panel), AppFixture.text(panel).startsWith("正在播放 · 网易云音乐\n夜行列车\n林间/小北\n--:--\n--:--\n"));
        assertTrue(bridge.diagnostics().contains("连接：网易云通知按钮"));

        idle(1000);
        AppFixture.find(panel, "下一首").performClick();
        assertEquals("已发送（网易云通知），等待网易云更新", bridge.message);
        // The click fires the PendingIntent of the action labelled 下一首, whose intent action
        // notification() set to "next".
        assertEquals("next", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void controlsReachTheSessionThenTheMediaKeyAndAreVerified() {
        MediaController controller = AppFixture.session(app, "1001", "小壳的午后", "壳壳乐队", 200_000,
                PlaybackState.STATE_PLAYING, 0, TRANSPORT);
        View panel = panel();
        // The shadow records the last action sent through the controller's transport controls.
        ShadowTransportControls transport = Shadow.extract(controller.getTransportControls());

        idle(1000);
        AppFixture.find(panel, "下一首").performClick();
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, transport.getLastPerformedAction());
        assertEquals("已发送（媒体会话），等待网易云更新", bridge.message);
        AppFixture.find(panel, "上一首").performClick();
        // The last action is still SKIP_TO_NEXT: 上一首, pressed right after 下一首 and before any song
        // change, sends nothing to the session.
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, transport.getLastPerformedAction());
        // Switching the session to track 1002 and idling 1600 ms lets the bridge observe the song
        // change.
        AppFixture.play(controller, "1002", "夜行列车", "林间/小北", 185_000, PlaybackState.STATE_PLAYING, 0, TRANSPORT);
        idle(1600);
        assertEquals("已观察到网易云歌曲变化", bridge.message);

        AppFixture.find(panel, "暂停").performClick();
        assertEquals(PlaybackState.ACTION_PAUSE, transport.getLastPerformedAction());
        idle(1600);
        // No change follows the pause within 1600 ms, and the message says the command was not
        // repeated.
        assertEquals("已发送，暂未确认变化；未自动重复切歌", bridge.message);

        // The track is the same, but with no advertised actions the bridge refuses the control
        // instead of sending it.
        AppFixture.play(controller, "1002", "夜行列车", "林间/小北", 185_000, PlaybackState.STATE_PLAYING, 0, 0);
        AppFixture.find(panel, "上一首").performClick();
        assertEquals("网易云未接受此控制，请在网易云内尝试播放", bridge.message);
    }

    private StatusBarNotification notification() {
        Notification.Builder builder = new Notification.Builder(app, "music").setSmallIcon(R.drawable.ic_shell)
                .setContentTitle("夜行列车").setContentText("林间/小北");
        for (String label : new String[] {"上一首", "暂停", "下一首"}) {
            // Only 下一首 gets the action "next". The other two labels are used as their own intent
            // actions.
            String action = label.equals("下一首") ? "next" : label;
            builder.addAction(new Notification.Action.Builder(null, label, PendingIntent.getBroadcast(app, 0,
                    new Intent(action), PendingIntent.FLAG_IMMUTABLE)).build());
        }
        // Posted under AppFixture.NETEASE as both package and op package, with id 7, no tag, uid
        // 10,000 and no group key.
        return new StatusBarNotification(AppFixture.NETEASE, AppFixture.NETEASE, 7, null, 10_000, 0,
                builder.build(), Process.myUserHandle(), null, System.currentTimeMillis());
    }
}

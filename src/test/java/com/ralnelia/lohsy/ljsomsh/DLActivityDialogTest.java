/*
 * Robolectric tests of the activity dialog, the web loader, ImageLoader and ShareTask, run against
 * a GameServer started on a free port before each test. setUp writes a blank PNG to a temporary
 * folder. It also puts the host, port, app name and each model's display values into the shared
 * PTController, so a dialog can be built from just a type name and a game user. Image loads and
 * share reports run on real threads and post back to the paused main looper, so waitFor must idle
 * that looper before their results show up.
 */
package com.ralnelia.lohsy.ljsomsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnelia.lohsy.ljsomsh.facebook.ShareTask;
import com.ralnelia.lohsy.ljsomsh.ui.PTActivity;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLActivityDialogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private PTActivity activity;
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port. The real port is read back below and stored as
        // mosdk_server_port.
        server = GameServer.start(0);
        File image = folder.newFile("banner.png");
        // Width 24 and height 12 are arbitrary. opensFromArgs checks for the width 24 to confirm
        // this file was the one loaded.
        ImageIO.write(new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB), "png", image);
        // A file: URL lets ImageLoader's URL.openStream read the image with no network.
        imageUrl = image.toURI().toString();

        PTController controller = PTController.instance();
        controller.setValue("mosdk_server_host", "127.0.0.1");
        controller.setValue("mosdk_server_port", String.valueOf(server.getAddress().getPort()));
        controller.setValue("mosdk_app_name", "game1");
        for (String model : new String[] {"model2", "model3"}) {
            for (String key : new String[] {"title", "image", "buttonword", "link", "activityId"}) {
                // This yields keys such as mosdk_model_model3_link. The image key holds the file
                // URL; every other key holds the model and the key, for example "model3 link",
                // which the assertions compare against.
                controller.setValue("mosdk_model_" + model + "_" + key, key.equals("image") ? imageUrl : model + " " + key);
            }
        }
        // setup() drives the activity through create, start and resume, so it can show dialogs and
        // record started activities.
        activity = Robolectric.buildActivity(PTActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping closes only the listener. GameServer keeps its accounts, orders and shares in
        // static fields.
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds in all. Each round idles the
        // main looper so that posted callbacks run. The final assert fails the test on a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private DLActivityDialog open(String type) {
        HashMap<String, Object> args = new HashMap<>();
        args.put(DLActivityDialog.ARG_Activity_type, type);
        // The game user's server s7 and role r42 are the values the share test expects back as
        // serverid and roleid.
        args.put(DLActivityDialog.ARG_AGAMEUSER, new PTGameUser("s7", "r42"));
        DLActivityDialog dialog = new DLActivityDialog(activity, args);
        dialog.show();
        return dialog;
    }

    @Test
    public void opensFromArgs() throws Exception {
        // Both types are looked up through the model2 view ids, so the same ids have to exist in
        // the model3 layout too.
        for (String model : new String[] {"model2", "model3"}) {
            DLActivityDialog dialog = open("Activity_type_" + model);
            TextView title = dialog.findViewById(R.id.mosdk_id_activity_model2_title);
            Button go = dialog.findViewById(R.id.mosdk_id_activity_model2_go_btn);
            final ImageView image = dialog.findViewById(R.id.mosdk_id_activity_model2_content_imageview);
            assertEquals(model + " title", title.getText().toString());
            assertEquals(model + " buttonword", go.getText().toString());
            // The bitmap arrives from a background thread, so the drawable appears only after
            // waitFor has idled the looper.
            waitFor(() -> image.getDrawable() != null);
            assertEquals(24, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void opensFromDirectValues() throws Exception {
        // This constructor takes the values directly instead of reading PTController. Only the
        // title and button text are checked, and the image load is not awaited.
        DLActivityDialog dialog = new DLActivityDialog(activity, "Direct", imageUrl, "Go now",
                "https://events.game.test/direct", "r1", "s1", "act-1");
        dialog.show();
        TextView title = dialog.findViewById(R.id.mosdk_id_activity_model2_title);
        Button go = dialog.findViewById(R.id.mosdk_id_activity_model2_go_btn);
        assertEquals("Direct", title.getText().toString());
        assertEquals("Go now", go.getText().toString());
    }

    @Test
    public void closeDismisses() {
        DLActivityDialog dialog = open(DLActivityDialog.Activity_type_model2);
        // The click is expected to dismiss right away, with no looper idling in between.
        dialog.findViewById(R.id.mosdk_id_activity_model2_close_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void goReportsTheShareAndOpensTheLink() throws Exception {
        // 10077 is the uid the share must carry. The other fields of the user do not matter to
        // this test.
        PTController.instance().setUser(new PTUser("10077", "player_1", "tk", "dev", null, null));
        DLActivityDialog dialog = open(DLActivityDialog.Activity_type_model3);
        dialog.findViewById(R.id.mosdk_id_activity_model2_go_btn).performClick();

        // The link's activity is checked at once after the click, while the share report is still
        // in flight and is awaited only afterwards.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MOWebLoaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("model3 link", started.getStringExtra("urlforload"));

        waitFor(() -> !GameServer.shares().isEmpty());
        Map<String, String> share = GameServer.shares().get(0);
        // Trace of the expected fields: appid "game1" from mosdk_app_name, taskid "model3
        // activityId", the activity's package, uid 10077 from the user, then r42 and s7 from the
        // game user.
        assertEquals("game1|model3 activityId|" + activity.getPackageName() + "|10077|r42|s7", String.join("|", share.get("appid"),
                share.get("taskid"), share.get("packagename"), share.get("uid"), share.get("roleid"), share.get("serverid")));
    }

    @Test
    public void webLoaderLoadsTheGivenUrl() {
        Intent intent = new Intent(activity, MOWebLoaderActivity.class).putExtra("urlforload", "https://events.game.test/x");
        MOWebLoaderActivity web = Robolectric.buildActivity(MOWebLoaderActivity.class, intent).setup().get();
        // setContentView put the WebView as the only child of the content frame, so it is child 0.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://events.game.test/x", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void imageLoaderReportsABadUrl() throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        ImageLoader loader = new ImageLoader(activity);
        loader.setImageLoadListener(new ImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(int code, Bitmap bitmap) {
                result.set(new Object[] {code, bitmap});
            }
        });
        // The file was never created, so openStream throws, the bitmap stays null, and ImageLoader
        // reports code 1.
        loader.load(new File(folder.getRoot(), "missing.png").toURI().toString());
        waitFor(() -> result.get() != null);
        assertTrue((Integer) result.get()[0] != 0);
        assertNull(result.get()[1]);
    }

    @Test
    public void shareTaskReportsARefusal() throws Exception {
        final AtomicReference<PTError> error = new AtomicReference<>();
        ShareTask task = new ShareTask(activity);
        task.setRequestCallback(new RequestCallback() {
            @Override
            public void onFinish(int code, Object result) {
            }

            @Override
            public void onError(PTError e) {
                error.set(e);
            }
        });
        // A null uid is sent as empty. GameServer refuses a share without a uid with ret 1003, and
        // ShareTask passes that code on unchanged.
        task.share("game1", "act-1", "pkg", null, "r1", "s1");
        waitFor(() -> error.get() != null);
        assertEquals(1003, error.get().getCode());
    }
}

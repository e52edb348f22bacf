/*
 * Tests the interview flow with Robolectric against an in-process HTTPS stub that saves uploads
 * into a temporary folder and is restarted for each test. MainActivity is driven through TestHost
 * messages until it starts InterviewActivity. Recordings are simulated by handing a file, or null
 * for a cancel, to the interview screen. The assertions check the question extras, the uploaded
 * file sizes, the returned result, and how failures and empty input are handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jallatix.incruitview.R;
import com.jallatix.incruitview.TestHost;
import com.jallatix.incruitview.activity.InterviewActivity;
import com.jallatix.incruitview.activity.MainActivity;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** The interview flow against stubs/ApiServer, started in-process. */
@RunWith(RobolectricTestRunner.class)
public class InterviewTest {
    /**
     * startCam message template, where %s is the part sequence. The user value contains + and / so
     * that URL encoding is exercised.
     */
    private static final String START_CAM = "{\"action\":\"startCam\",\"service\":\"iv\",\"svcno\":\"7\",\"userno\":\"42\","
            + "\"partseq\":\"%s\",\"userno_enc\":\"u+42/\",\"debug\":\"N\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path uploads;
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh uploads folder, so file sizes asserted later come only from that
        // test's uploads.
        uploads = folder.newFolder("uploads").toPath();
        server = ApiServer.start(uploads);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Sends the message, waits for the resulting POST, and returns the next activity started for a
     * result, or null if none was started.
     */
    private static IntentForResult startCam(MainActivity main, String part) throws Exception {
        TestHost.send(main, String.format(START_CAM, part));
        TestHost.awaitPost();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void startCamFetchesInfoOverHttpsAndOpensInterview() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent interview = startCam(main, "1").intent;
        assertEquals(InterviewActivity.class.getName(), interview.getComponent().getClassName());
        assertEquals(2, new JSONObject(interview.getStringExtra("question_info")).getJSONArray("questions").length());
        assertEquals("u+42/", interview.getStringExtra("user_no_enco"));
        assertEquals("1", interview.getStringExtra("part_seq"));

        // Part 9 is expected to open no interview screen.
        assertNull(startCam(main, "9"));
    }

    @Test
    public void interviewUploadsEachAnswerAndPageReloadsWithResult() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult started = startCam(main, "1");
        InterviewActivity screen = Robolectric.buildActivity(InterviewActivity.class, started.intent).setup().get();
        File video = folder.newFile("answer.mp4");
        // A 150000-byte file of zeros stands in for the clip, and the same size is expected on the
        // server for each answer.
        Files.write(video.toPath(), new byte[150000]);

        for (String shown : new String[]{"1 / 2", "2 / 2"}) {
            assertEquals(shown, TestHost.text(screen, R.id.tv_number));
            TestHost.record(screen, video);
            // awaitPost is repeated until the number label changes or the screen finishes, so the
            // next question only starts once the previous upload has completed.
            do TestHost.awaitPost(); while (!screen.isFinishing() && TestHost.text(screen, R.id.tv_number).equals(shown));
        }
        // One stored file is expected per question, each at the full recorded size.
        assertEquals(150000, Files.size(uploads.resolve("u_42__1_101.mp4")));
        assertEquals(150000, Files.size(uploads.resolve("u_42__1_102.mp4")));

        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // The result extra holds only the last upload's response, so it names the second stored
        // file.
        assertEquals("u_42__1_102.mp4", new JSONObject(result.getStringExtra("result")).getString("stored"));
        // Passing the screen's result back to MainActivity should cause exactly one reload of its
        // web view.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), result);
        assertEquals(1, shadowOf(TestHost.webView(main)).getReloadInvocations());
    }

    @Test
    public void cancelledRecordingAndFailedUploadKeepTheQuestion() throws Exception {
        String info = "{\"questions\":[{\"qsst_seq\":\"5\",\"qst_conts\":\"Why us?\",\"qst_time\":\"30\"}]}";
        InterviewActivity screen = Robolectric.buildActivity(InterviewActivity.class,
                new Intent().putExtra("question_info", info)).setup().get();
        assertEquals("Why us?", TestHost.text(screen, R.id.tv_question));

        // A null file simulates a cancelled recording, which must leave the single question on
        // screen.
        TestHost.record(screen, null);
        assertEquals("1 / 1", TestHost.text(screen, R.id.tv_number));

        // A nonexistent file makes the upload fail. The loop waits for the failure text, then
        // checks that the question has not advanced.
        TestHost.record(screen, new File(folder.getRoot(), "missing.mp4"));
        do TestHost.awaitPost(); while (!TestHost.text(screen, R.id.tv_status).equals(screen.getString(R.string.upload_fail)));
        assertEquals("1 / 1", TestHost.text(screen, R.id.tv_number));
        TestHost.record(screen, null);
    }

    @Test
    public void questionInfoWithoutQuestionsFinishesWithoutResult() {
        // An empty questions array takes the early exit in onCreate: a toast is shown, the screen
        // finishes, and no result is set.
        InterviewActivity screen = Robolectric.buildActivity(InterviewActivity.class,
                new Intent().putExtra("question_info", "{\"questions\":[]}")).setup().get();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
        assertEquals(screen.getString(R.string.no_question), ShadowToast.getTextOfLatestToast());
    }
}

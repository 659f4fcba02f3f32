package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.testing.Jobs;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** Customer service (CustomServiceFragment): ask a question, see my questions and their answers. */
@RunWith(RobolectricTestRunner.class)
public class CustomServiceFragmentTest {
    private PayServer server;
    private UserCenterActivity center;

    @Before
    public void setUp() {
        server = Jobs.startServer();
        center = Jobs.userCenter(server, server.addUser("tanker", "secret1", ""), 0);
        click("prinevia_service");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aQuestionIsAskedAndItsAnswerSeenInMyQuestions() {
        click("submit_btn");
        assertEquals(string("com_prinevia_paysdk_string_customservicefragment_questionemty_toast"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().toString().contains("createquestion"));

        type("question_edt", "Where are my gems?");
        type("phone_edt", "0900000000");
        click("submit_btn");
        waitForToast(string("com_prinevia_paysdk_string_customservicefragment_submit_success_toast"));
        assertEquals("", text(center.getWindow().getDecorView(), "question_edt"));

        server.answerQuestion(1, "They are on their way.");
        click("my_question_relayout");
        final ListView questions = (ListView) view("questions_list");
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return questions.getAdapter() != null;
            }
        });
        assertEquals(View.VISIBLE, questions.getVisibility());
        assertEquals(View.GONE, view("submit_layout").getVisibility());
        View row = questions.getAdapter().getView(0, null, questions);
        assertEquals("Where are my gems?", text(row, "question_tv").split("\n")[0]);
        assertEquals("They are on their way.", text(row, "answer_tv"));

        // back leaves the list for the form
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.VISIBLE, view("submit_layout").getVisibility());
    }

    private void waitForToast(final String text) {
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private View view(String idName) {
        return Jobs.view(center.getWindow().getDecorView(), idName);
    }

    private void click(String idName) {
        view(idName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String idName, String text) {
        view(idName).requestFocus();
        ((EditText) view(idName)).setText(text);
    }

    private static String text(View root, String idName) {
        return ((TextView) Jobs.view(root, idName)).getText().toString();
    }

    private String string(String name) {
        return center.getString(ResourceUtils.getStringId(center, name));
    }
}

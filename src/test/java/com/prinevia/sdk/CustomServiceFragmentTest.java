/*
 * Opens a user center for a registered user and works through the customer-service tile and the
 * FAQ tile against a PayServer. The service page checks that an empty question sends nothing, and
 * that a submitted question clears the field. After the server answers the first question, the
 * page lists both questions with their answers. The adapter's row views are rendered directly,
 * which is how the tests check row contents and the reuse of a row. The FAQ tile loads the
 * server's questions into a list and hides its progress view when they arrive.
 */
package com.prinevia.sdk;

import static com.prinevia.testing.Jobs.click;
import static com.prinevia.testing.Jobs.text;
import static com.prinevia.testing.Jobs.type;
import static com.prinevia.testing.Jobs.view;
import static com.prinevia.testing.Jobs.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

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

/** Customer service (CustomServiceFragment): ask, see my questions and answers; the FAQ (QuestionAnswerFragment). */
@RunWith(RobolectricTestRunner.class)
public class CustomServiceFragmentTest {
    private PayServer server;

    @Before
    public void setUp() {
        server = Jobs.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aQuestionIsAskedAndItsAnswerSeenInMyQuestions() {
        UserCenterActivity center = Jobs.userCenter(server, server.addUser("tanker", "secret1", ""), 0);
        View root = center.getWindow().getDecorView();
        click(root, "prinevia_service");
        // Nothing has been typed, so the empty-question toast appears and no createquestion
        // request reaches the server.
        click(root, "submit_btn");
        assertEquals(center.getString(ResourceUtils.getStringId(center,
                "com_prinevia_paysdk_string_customservicefragment_questionemty_toast")), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().toString().contains("createquestion"));

        type(root, "question_edt", "Where are my gems?");
        type(root, "phone_edt", "0900000000");
        click(root, "submit_btn");
        waitForToast(center.getString(ResourceUtils.getStringId(center,
                "com_prinevia_paysdk_string_customservicefragment_submit_success_toast")));
        // A successful submit clears the question field, so the next question starts blank.
        assertEquals("", text(root, "question_edt"));
        type(root, "question_edt", "And my coins?");
        click(root, "submit_btn");
        Jobs.waitFor(() -> text(root, "question_edt").isEmpty());

        // Answers question 1, the first one asked, which the list shows in row 0 with its answer.
        server.answerQuestion(1, "They are on their way.");
        click(root, "my_question_relayout");
        final ListView questions = view(root, "questions_list");
        // The list is loaded asynchronously; its adapter is only set once the questions have
        // arrived.
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return questions.getAdapter() != null;
            }
        });
        assertEquals(View.VISIBLE, questions.getVisibility());
        // Opening the list hides the question form.
        assertEquals(View.GONE, view(root, "submit_layout").getVisibility());
        View row = questions.getAdapter().getView(0, null, questions);
        // Only the first line of question_tv is compared; the question text is on that line.
        assertEquals("Where are my gems?", text(row, "question_tv").split("\n")[0]);
        assertEquals("They are on their way.", text(row, "answer_tv"));
        // the answered question's row, reused for the unanswered one as on scrolling, shows no answer
        assertEquals(row, questions.getAdapter().getView(1, row, questions));
        assertEquals("And my coins?", text(row, "question_tv").split("\n")[0]);
        // Reusing the answered row for the unanswered question clears its answer text instead of
        // keeping the old one.
        assertEquals("", text(row, "answer_tv"));

        // back leaves the list for the form
        center.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.VISIBLE, view(root, "submit_layout").getVisibility());
    }

    @Test
    public void theQuestionsTileListsTheFaq() {
        View root = Jobs.userCenter(server, server.addUser("tanker", "secret1", ""), 0).getWindow().getDecorView();
        click(root, "question_iv");
        assertEquals("FAQ", text(root, "title_tv"));
        final ListView faqs = view(root, "data_list");
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return faqs.getAdapter() != null;
            }
        });
        // The progress view is hidden once the FAQ has loaded.
        assertEquals(View.GONE, view(root, "progress").getVisibility());
        // The server offers two FAQ entries; row 1 is the second.
        assertEquals(2, faqs.getAdapter().getCount());
        View row = faqs.getAdapter().getView(1, null, faqs);
        assertEquals("What are genies?", text(row, "question_tv"));
        assertEquals("Coins of your wallet; top up to buy them.", text(row, "answer_tv"));
    }
}

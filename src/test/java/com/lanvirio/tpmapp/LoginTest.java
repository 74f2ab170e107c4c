/*
 * Robolectric tests of LoginActivity and RegisterActivity against the Firebase set-up that
 * TestSupport prepares. The helpers fill the fields, click the button and run the main looper for
 * a second, so the completion callback has fired before anything is checked. Results are read from
 * the Snackbar, the latest Toast, the next started activity and the current Firebase user.
 */
package com.lanvirio.tpmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.R.id;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        login.enteredEmail.setText(email);
        login.enteredPassword.setText(password);
        login.findViewById(R.id.txt1_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the Snackbar now showing. */
    private static String snackbar(Activity activity) {
        // The id comes from the Material library's R, not the app's, since the Snackbar layout
        // belongs to that library.
        return ((TextView) activity.findViewById(id.snackbar_text)).getText().toString();
    }

    /**
     * Creates the test account, records its email at Users/u1 and signs out. The login screen then
     * starts with no user, yet the forgot-password search can find the email.
     */
    private static void account() {
        TestSupport.signIn();
        FirebaseDatabase.getInstance().getReference().child("Users/u1/User_Email").setValue(TestSupport.EMAIL);
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void rightPairSignsInAndOnlyTheEmailIsRemembered() {
        account();
        LoginActivity login = login();
        signIn(login, TestSupport.EMAIL, TestSupport.PASSWORD);
        TestSupport.started(login, MainActivity.class);
        // A second LoginActivity must prefill the last email used but leave the password empty.
        LoginActivity next = login();
        assertEquals(TestSupport.EMAIL, next.enteredEmail.getText().toString());
        assertEquals("", next.enteredPassword.getText().toString());
    }

    @Test
    public void signInChecks() {
        account();
        LoginActivity login = login();
        // The checks run in order: missing field, short password, wrong password, each with its
        // own Snackbar. None may start MainActivity or leave a user signed in.
        signIn(login, "", TestSupport.PASSWORD);
        assertEquals("All fields are mandatory.", snackbar(login));
        signIn(login, TestSupport.EMAIL, "short");
        assertEquals("Password must have a minimum of 8 characters.", snackbar(login));
        signIn(login, TestSupport.EMAIL, "wrongpassword");
        assertEquals("Invalid Credentials.", snackbar(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void registeredAccountSignsInAndIsFound() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.register_link).performClick();
        RegisterActivity register = TestSupport.started(login, RegisterActivity.class);
        register(register);
        TestSupport.started(register, MainActivity.class);
        // Registering the same email again must fail with the Registration failed Snackbar.
        RegisterActivity taken = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register(taken);
        assertEquals("Registration failed.", snackbar(taken));

        // Once signed out, the new account must be found by the forgot-password dialog, which
        // relies on the Users record RegisterActivity wrote, and must sign in with its password.
        FirebaseAuth.getInstance().signOut();
        LoginActivity again = login();
        forgotPassword(again, "new@example.com");
        assertEquals("Email Sent.", ShadowToast.getTextOfLatestToast());
        signIn(again, "new@example.com", "newpassword");
        TestSupport.started(again, MainActivity.class);
    }

    private static void register(RegisterActivity register) {
        register.enteredEmail.setText("new@example.com");
        register.enteredPassword.setText("newpassword");
        register.findViewById(R.id.txt2_register_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Opens the dialog, fills its email field and presses verify. It returns the dialog only after
     * the dialog's progress bar is no longer visible.
     */
    private static Dialog forgotPassword(LoginActivity login, String email) throws InterruptedException {
        login.findViewById(R.id.forgot_password_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_text)).setText(email);
        dialog.findViewById(R.id.verify_button).performClick();
        TestSupport.waitUntil(() -> dialog.findViewById(R.id.fp_progress_bar).getVisibility() != android.view.View.VISIBLE);
        return dialog;
    }

    @Test
    public void forgotPassword() throws Exception {
        account();
        LoginActivity login = login();
        // An empty, an unknown and a known email each give their own Toast. The known one must
        // close the dialog; the unknown one's dialog is dismissed here by hand.
        forgotPassword(login, "");
        assertEquals("Enter your Email ID", ShadowToast.getTextOfLatestToast());
        Dialog unknown = forgotPassword(login, "nobody@example.com");
        assertEquals("A user with this email id does not exist.", ShadowToast.getTextOfLatestToast());
        unknown.dismiss();
        Dialog known = forgotPassword(login, TestSupport.EMAIL);
        assertEquals("Email Sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(known.isShowing());
    }
}

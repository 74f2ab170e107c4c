/*
 * Signs a user in with Firebase email and password authentication, and offers a dialog that sends
 * a password-reset email. onCreate fills the two fields from the "languages" SharedPreferences
 * file. The login click handler checks the input, then calls signInWithEmailAndPassword; on
 * success it keeps the email, drops the saved password and opens MainActivity, and on failure it
 * hides the progress overlay and shows a Snackbar. The reset dialog first reads the whole "Users"
 * database node and compares the typed address with each child's User_Email. It asks Firebase for
 * a reset email only after a match.
 */
package com.lanvirio.tpmapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends AppCompatActivity {

    /**
     * The login handler uses this Auth instance, while the reset dialog fetches its own through
     * getInstance.
     */
    private FirebaseAuth mAuth;
    TextView loginButton;
    FrameLayout frameLayout_progressBar;
    EditText enteredEmail;
    EditText enteredPassword;
    SharedPreferences sharedPreferences;
    /**
     * The editor is created once in onCreate and reused inside the sign-in callback, so onCreate
     * must run before any login click.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Both saved credentials live under the keys activeUsersEmail and activeUsersPassword in
        // this file. A missing key falls back to an empty string, so the fields then start blank.
        sharedPreferences = getSharedPreferences("languages", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();

        String savedEmail = sharedPreferences.getString("activeUsersEmail", "");
        String savedPassword = sharedPreferences.getString("activeUsersPassword", "");

        mAuth = FirebaseAuth.getInstance();
        enteredEmail = findViewById(R.id.txt1_email);
        enteredPassword = findViewById(R.id.txt1_password);
        loginButton = findViewById(R.id.txt1_login_button);
        frameLayout_progressBar = findViewById(R.id.frameLayout_progressBar);

        enteredEmail.setText(savedEmail);
        enteredPassword.setText(savedPassword);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay is hidden every time the activity becomes visible, so it only shows once a
        // click handler turns it on.
        frameLayout_progressBar.setVisibility(View.GONE);
    }

    /**
     * Click handler bound from the layout. Calling finish removes this screen from the back stack,
     * so pressing Back in RegisterActivity does not return here.
     */
    public void callRegisterScreen(View view) {
        frameLayout_progressBar.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The keyboard is hidden and the overlay and Snackbar are shown before validation runs. For
     * that reason validateRegistrationForm must hide the overlay itself whenever it rejects the
     * input.
     */
    public void callUserVerificationMethod(View view) {
        hideKeyboard();
        frameLayout_progressBar.setVisibility(View.VISIBLE);
        Snackbar.make(findViewById(android.R.id.content), "Signing-In User.", Snackbar.LENGTH_LONG).show();
        // String.valueOf turns each field's Editable into a plain String for validation and for
        // the Firebase call.
        String email = String.valueOf(enteredEmail.getText());
        String password = String.valueOf(enteredPassword.getText());

        Log.d("newLog", "login_button clicked");

        Log.d("newLog", email);
        // A rejected form returns here before any network call. For example, a 7-character
        // password fails the length check and nothing is sent.
        if(!validateRegistrationForm(email, password)){
            return;
        }
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // After a successful sign-in only the email is kept and any stored
                            // password is removed. The next launch therefore fills in the email
                            // field alone.
                            editor.putString("activeUsersEmail", email);
                            editor.remove("activeUsersPassword");
                            editor.apply();
                            Log.d("newLog", "successful login --- " + email);
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            // Finishing here means Back from MainActivity leaves the app instead
                            // of returning to the login form.
                            finish();
                        } else {
                            frameLayout_progressBar.setVisibility(View.GONE);
                            Log.d("newLog", "error in method");
                            Snackbar.make(findViewById(android.R.id.content), "Invalid Credentials.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Returns true only when both values are non-empty and the password has at least 8 characters.
     * The emptiness check runs first, so an empty password gets the "mandatory" message rather
     * than the length message.
     */
    private boolean validateRegistrationForm(String email, String password){
        boolean result = true;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Snackbar.make(findViewById(android.R.id.content),"All fields are mandatory.", Snackbar.LENGTH_LONG).show();
            frameLayout_progressBar.setVisibility(View.GONE);
            result = false;
        }else if(password.length()<8){
            Snackbar.make(findViewById(android.R.id.content),"Password must have a minimum of 8 characters.", Snackbar.LENGTH_LONG).show();
            frameLayout_progressBar.setVisibility(View.GONE);
            result = false;
        }
        return result;
    }


    public void displayForgotPasswordDialog(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The content view is passed only to supply layout parameters; attachToRoot is false, so
        // the inflated view belongs to the dialog alone.
        View v_customDialog = LayoutInflater.from(view.getContext()).inflate(R.layout.forgot_pass_dialog, findViewById(android.R.id.content), false);
        builder.setView(v_customDialog);
        final AlertDialog alertDialog = builder.create();
        final Button send_email_link = v_customDialog.findViewById(R.id.verify_button);
        send_email_link.setVisibility(View.VISIBLE);
        final ProgressBar progress_bar = v_customDialog.findViewById(R.id.fp_progress_bar);
        progress_bar.setVisibility(View.GONE);
        final EditText email = v_customDialog.findViewById(R.id.email_text);
        send_email_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Swapping the button for the spinner prevents a second tap while the lookup runs.
                // Every completion path below restores the button and hides the spinner.
                send_email_link.setVisibility(View.GONE);
                progress_bar.setVisibility(View.VISIBLE);
                final String email_id = email.getText().toString();
                if (!email_id.isEmpty()) {
                    // The check reads the entire Users node once, through a single-value listener,
                    // instead of keeping a live subscription.
                    final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
                    Query usernameQuery = dbRef.child("Users");
                    usernameQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            boolean email_exists = false;
                            if (dataSnapshot.exists()) {
                                Log.d("newLog", "snapshot.exists()");
                                for (DataSnapshot user_ds : dataSnapshot.getChildren()) {
                                    Log.d("newLog", "dataSnapshot");
                                    if (user_ds.child("User_Email").getValue().equals(email_id)) {
                                        Log.d("newLog", "email exists " + email_id);
                                        email_exists = true;
                                        break;
                                    }
                                }
                            }
                            // The dialog is dismissed only when the reset email is sent. If
                            // sending fails, the dialog stays open with the button restored so the
                            // user can retry.
                            if (email_exists) {
                                FirebaseAuth.getInstance().sendPasswordResetEmail(email_id)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    Log.d("newLog", "Please check your mail box to reset your password.");
                                                    Toast.makeText(LoginActivity.this, "Email Sent.", Toast.LENGTH_SHORT).show();
                                                    alertDialog.dismiss();
                                                    send_email_link.setVisibility(View.VISIBLE);
                                                    progress_bar.setVisibility(View.GONE);
                                                } else {
                                                    Toast.makeText(LoginActivity.this, "Email could not be sent.", Toast.LENGTH_SHORT).show();
                                                    send_email_link.setVisibility(View.VISIBLE);
                                                    progress_bar.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                            }
                            Log.d("newLog", String.valueOf(email_exists ? 1 : 0));
                            // This branch covers both a missing Users node and a typed address
                            // that matches no child.
                            if (!email_exists) {
                                Log.d("newLog", "2email does not exist " + email_id);
                                Toast.makeText(LoginActivity.this, "A user with this email id does not exist.", Toast.LENGTH_SHORT).show();
                                send_email_link.setVisibility(View.VISIBLE);
                                progress_bar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(LoginActivity.this, "Please try again.", Toast.LENGTH_SHORT).show();
                            send_email_link.setVisibility(View.VISIBLE);
                            progress_bar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // An empty address skips the database query entirely and only shows a prompt.
                    Toast.makeText(LoginActivity.this, "Enter your Email ID", Toast.LENGTH_SHORT).show();
                    send_email_link.setVisibility(View.VISIBLE);
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
        // The dialog is shown only after the button listener is set, so the first tap is already
        // handled.
        alertDialog.show();
    }

    /**
     * Hides the soft keyboard for whichever view has focus. It does nothing when getCurrentFocus
     * returns null, because no window token is then available.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if(view != null){
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

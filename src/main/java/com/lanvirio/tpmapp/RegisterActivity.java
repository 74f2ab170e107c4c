/*
 * Turns the register form into a new FirebaseAuth account through the register button's handler,
 * callUserRegistrationMethod. That handler shows a progress overlay, checks the fields locally and
 * only then calls Firebase. Success writes the email under the new uid and hands over to
 * MainActivity; a failure hides the overlay again and gives the reason in a Snackbar. onCreate
 * binds the views and the auth instance that both handlers use, so it must run before either of
 * them.
 */
package com.lanvirio.tpmapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Creates an account and records its email under Users, where the forgot-password dialog of
 * LoginActivity searches.
 */
public class RegisterActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    FrameLayout frameLayout_progressBar;
    EditText enteredEmail;
    EditText enteredPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mAuth = FirebaseAuth.getInstance();
        enteredEmail = (EditText) findViewById(R.id.txt2_email);
        enteredPassword = (EditText) findViewById(R.id.txt2_password);
        frameLayout_progressBar = (FrameLayout) findViewById(R.id.frameLayout_progressBar);
    }

    /**
     * Hides the overlay whenever the screen comes into view, so it starts hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        frameLayout_progressBar.setVisibility(View.GONE);
    }

    public void callUserRegistrationMethod(View view) {
        // The overlay goes up before validation, so every early exit in validateRegistrationForm
        // has to take it down again.
        frameLayout_progressBar.setVisibility(View.VISIBLE);
        String email = String.valueOf(enteredEmail.getText());
        String password = String.valueOf(enteredPassword.getText());

        Log.d("newLog", "register_button clicked");
        if(!validateRegistrationForm(email, password)){
            return;
        }
        // Bound to this activity, so the listener is dropped if the activity stops before Firebase
        // answers.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(RegisterActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The write to Users/<uid>/User_Email is not awaited, so the screen
                            // moves on while it may still be pending.
                            FirebaseDatabase.getInstance().getReference().child("Users")
                                    .child(mAuth.getCurrentUser().getUid()).child("User_Email").setValue(email);
                            Log.d("newLog", "successful registration --- " + email);
                            startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                            // finish removes the form, so Back from MainActivity does not return
                            // to it.
                            finish();
                        } else {
                            // Any error Firebase reports ends here, such as an email already in
                            // use, as LoginTest's second registration shows.
                            frameLayout_progressBar.setVisibility(View.GONE);
                            Snackbar.make(findViewById(android.R.id.content), "Registration failed.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Returns false for the first rule broken and shows its reason. Empty fields are checked
     * before length, so an empty password reports missing fields. Example: "short" has 5
     * characters, fewer than 8, so it fails, while "newpassword" passes.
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
}

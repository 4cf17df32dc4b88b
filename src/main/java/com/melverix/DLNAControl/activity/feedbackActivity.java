/*
 * Shows a feedback screen whose send button hands the typed text to an email app through a system
 * chooser. The on-screen back button and the hardware Back key both go through closeActivity, so
 * both exits play the same slide-out animation. The background is set from the stored "theme"
 * preference in onResume rather than onCreate, so a theme changed elsewhere shows when the user
 * returns to this screen.
 */
package com.melverix.DLNAControl.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.util.PreferenceHelper;

public class feedbackActivity extends AppCompatActivity {
    private View backButton;
    private EditText feedbackInput;
    private View sendButton;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_feedback);
        this.context = this;
        this.backButton = this.findViewById(R.id.bt_media_back);
        this.feedbackInput = (EditText) this.findViewById(R.id.et_feedback);
        this.sendButton = this.findViewById(R.id.bt_send);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackActivity.this.closeActivity();
            }
        });
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SEND with the message/rfc822 type limits the chooser to apps that handle
                // email. The recipient, the subject string and the typed text go in as extras, and
                // an empty input still sends, with an empty body.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, feedbackActivity.this.getString(R.string.setting_feedback));
                intent.putExtra(Intent.EXTRA_TEXT, feedbackActivity.this.feedbackInput.getText().toString());
                try {
                    feedbackActivity.this.startActivity(Intent.createChooser(intent, feedbackActivity.this.getString(R.string.server_email_select_app)));
                }
                catch (ActivityNotFoundException e) {
                    // If no app can take the intent, startActivity throws and a short toast is
                    // shown instead of the chooser.
                    Toast.makeText(feedbackActivity.this.context, feedbackActivity.this.getString(R.string.server_email_no_app), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void applyTheme() {
        // The theme defaults to "blue". A stored value that matches none of the four branches
        // leaves the layout's own background in place.
        String theme = PreferenceHelper.getInstance(this).getString("theme", "blue");
        View layout = this.findViewById(R.id.ll_general);
        if (theme.equals("blue")) {
            layout.setBackgroundResource(R.drawable.blue_bg);
        }
        else if (theme.equals("red")) {
            layout.setBackgroundColor(Color.parseColor("#960001"));
        }
        else if (theme.equals("dark")) {
            layout.setBackgroundColor(Color.parseColor("#000000"));
        }
        else if (theme.equals("green")) {
            layout.setBackgroundResource(R.drawable.green_bg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.applyTheme();
    }

    private void closeActivity() {
        // finish comes first and overridePendingTransition right after it, so the exit uses the
        // push-right animations instead of the default one.
        this.finish();
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is consumed here so it takes the same animated exit as the on-screen button; every
        // other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.closeActivity();
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}

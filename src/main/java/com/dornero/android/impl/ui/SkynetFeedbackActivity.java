/*
 * Builds the feedback form in code as a vertical layout: a contact field, a content field of at
 * least four lines and a send button, with every text taken from the game plug-in's strings. Send
 * passes both texts, as typed, to postFeedback. An OK result shows a toast and closes the page.
 * Any other result shows a toast with the result's message and leaves the form filled for another
 * try.
 */
package com.dornero.android.impl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dornero.android.game.GamePlugin;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

/**
 * The feedback page: a contact, the feedback, and a button that sends them through
 * GamePlugin.postFeedback.
 */
public class SkynetFeedbackActivity extends Activity {

    /**
     * These ids are public so that other code can find the views by id, and the three values must
     * differ from one another.
     */
    public static final int CONTACT_INPUT_ID = 0x301;

    public static final int CONTENT_INPUT_ID = 0x302;

    public static final int SEND_BUTTON_ID = 0x303;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GamePlugin game = GamePlugin.getInstance();
        setTitle(game.getString("feedback_title"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText contact = new EditText(this);
        contact.setId(CONTACT_INPUT_ID);
        contact.setHint(game.getString("feedback_contact_hint"));
        layout.addView(contact);

        final EditText content = new EditText(this);
        content.setId(CONTENT_INPUT_ID);
        content.setHint(game.getString("feedback_content_hint"));
        content.setMinLines(4);
        layout.addView(content);

        Button send = new Button(this);
        send.setId(SEND_BUTTON_ID);
        send.setText(game.getString("feedback_send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty fields are sent as empty strings, since nothing here checks them first.
                game.postFeedback(contact.getText().toString(), content.getText().toString(), new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        if (result.getStatus() == PluginResult.Status.OK) {
                            game.makeToast(game.getString("feedback_sent"));
                            // finish is posted to the UI thread because the result handler may be
                            // called from another thread. The toast is left to makeToast.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            game.makeToast(String.format(game.getString("feedback_failed"), result.getMessage()));
                        }
                    }
                });
            }
        });
        layout.addView(send);
        setContentView(layout);
    }
}

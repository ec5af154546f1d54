/*
 * Shows a server error's message and stack trace, taken from the "message" and "stacktrace" string
 * extras. It also records a screen view, using the class name as both arguments.
 */
package no.garvavo.diabetesdiary.diani.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;

public class ServerErrorActivity extends AppCompatActivity {
    TextView message, stacktrace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DiabetesDiaryApplication)getApplication()).trackScreenView(getClass().getName(), getClass().getName());

        setContentView(R.layout.diani_server_error_activity);

        message = findViewById(R.id.error_message);
        stacktrace = findViewById(R.id.error_stacktrace);

        // A missing extra yields null, which the TextView shows as empty text.
        Intent intent = getIntent();
        message.setText(intent.getStringExtra("message"));
        stacktrace.setText(intent.getStringExtra("stacktrace"));
    }
}

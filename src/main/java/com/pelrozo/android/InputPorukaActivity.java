/*
 * Collects one line of text for an item and hands it back to the activity that started this one.
 * The item name arrives in the "itemName" extra and is shown above the edit field, which gets
 * focus and the soft keyboard as soon as the screen opens. Save returns the text in the "input"
 * extra with RESULT_OK, and Cancel returns RESULT_CANCELED with no data.
 */
package com.pelrozo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputPorukaActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_poruka);

        Intent intent = getIntent();
        String name = intent.getStringExtra("itemName");
        TextView tvItemName = findViewById(R.id.tvItemName2);
        tvItemName.setText(name);

        final EditText input = findViewById(R.id.edInput);
        Button btnSave = findViewById(R.id.btnSave);
        Button btnCancel = findViewById(R.id.btnCancel);

        input.requestFocus();
        // Prikazjemo tastaturu
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled rather than shown, so it would be hidden instead if it were
        // already visible.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Prikaži tipkovnicu nakon 200ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A second, non-forced request is made once the focused field is attached, because
                // an immediate request can be ignored before the window is ready.
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty field Save does nothing, and the activity stays open with the
                // keyboard up.
                if (input.getText().length() > 0) {
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    // The launching intent is reused, so the caller gets back its own extras, such
                    // as "itemName", along with the new "input" value.
                    Intent intent = getIntent();
                    intent.putExtra("input", input.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before finishing so it does not stay over the screen the
                // user returns to.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }
}

package com.pelrozo.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrozo.android.backend.RCMLibs;

/**
 * Change calculator for the "total" extra (a double): the amount received is typed in and the
 * change is shown. OK returns RESULT_OK, which closes the order screen; Cancel RESULT_CANCELED.
 */
public class CalcActivity extends Activity {
    private double total = 0;
    private TextView tvPovrat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);

        total = getIntent().getDoubleExtra("total", 0);

        TextView tvTotal = findViewById(R.id.tvTotal);
        tvTotal.setText(RCMLibs.formatss(total));

        tvPovrat = findViewById(R.id.tvPovrat);
        final EditText edPrimljeno = findViewById(R.id.edPrimljeno);
        edPrimljeno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ShowPovrat(s.toString());
            }
        });
        ShowPovrat("");

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Shows received minus total, rounded to cents (so the exact amount gives 0.00, not -0.00); a
     * comma is taken as the decimal point, and an empty or unreadable amount shows nothing.
     */
    private void ShowPovrat(String primljeno) {
        try {
            double received = Double.parseDouble(primljeno.trim().replace(',', '.'));
            tvPovrat.setText(RCMLibs.formatss(RCMLibs.formatToIntWithoutDecimal(received - total) / 100.0));
        } catch (NumberFormatException e) {
            tvPovrat.setText("");
        }
    }
}

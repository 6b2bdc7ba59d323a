/*
 * Settings form for the OTA connection: it fills four text fields from MainActivity's static
 * address, domain, user and key, and copies edits back into those fields. Apply sets RESULT_OK
 * only when something changed, which is what makes MainActivity save the values and rebuild its
 * client.
 */
package com.valvotia.otaupdateclientdemo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class SettingsActivity extends AppCompatActivity
{
    private EditText et_address;
    private EditText et_domain;
    private EditText et_user;
    private EditText et_key;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        et_address = (EditText) findViewById(R.id.et_address);
        et_domain = (EditText) findViewById(R.id.et_domain);
        et_user = (EditText) findViewById(R.id.et_id);
        et_key = (EditText) findViewById(R.id.et_key);

        et_address.setText(MainActivity.address);
        et_domain.setText(MainActivity.domain);
        et_user.setText(MainActivity.user);
        et_key.setText(MainActivity.key);
    }

    /**
     * Leaving without Apply still copies edits into MainActivity's fields, but the result stays
     * RESULT_CANCELED by default, so MainActivity neither saves them nor rebuilds its client then.
     * After Apply the fields already match, so nothing is copied twice.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (settingsChanged())
            updateSettings();
    }

    private void updateSettings()
    {
        MainActivity.address = et_address.getText().toString();
        MainActivity.domain = et_domain.getText().toString();
        MainActivity.user = et_user.getText().toString();
        MainActivity.key = et_key.getText().toString();
    }

    private boolean settingsChanged()
    {
        return !MainActivity.address.equals(et_address.getText().toString())
                || !MainActivity.domain.equals(et_domain.getText().toString())
                || !MainActivity.user.equals(et_user.getText().toString())
                || !MainActivity.key.equals(et_key.getText().toString());
    }

    public void btnClick_ApplySettings(View v)
    {
        // The comparison must come before updateSettings, which makes the fields equal and would
        // turn the check false.
        if (settingsChanged())
        {
            setResult(Activity.RESULT_OK);
            updateSettings();
        }
        else
            setResult(Activity.RESULT_CANCELED);
        finish();
    }
}

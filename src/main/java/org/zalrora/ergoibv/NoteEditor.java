/*
 * A plain-text editor for a notes file whose path comes in the notes_file intent extra. onStart
 * reads the file once into the text field and keeps a copy of the text. The back and cancel paths
 * compare the field against that copy; with unsaved changes, leaving needs a second press within
 * two seconds. Saving writes the whole text over the file and returns RESULT_OK.
 */
package org.zalrora.ergoibv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NoteEditor extends AppCompatActivity {

    /**
     * Set by a first attempt to leave with unsaved changes and cleared by a timer after 2000 ms; a
     * second attempt while it is true leaves.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Text as last loaded; it stays empty when the file does not exist, so any typed text counts
     * as a change.
     */
    String previousNotes = "";
    boolean notesLoaded = false;
    /**
     * Static, so all instances of this activity share it; each onCreate sets it again.
     */
    private static String mFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_editor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t"+getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent i = getIntent();
        mFileName = i.getStringExtra("notes_file");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Load the saved note and keep a copy to detect unsaved changes when leaving. This happens
        //only at the first start, so coming back to the editor keeps the text being edited.

        File f = new File(mFileName);

        // When the file is absent, the editor starts empty.
        if(f.exists() && !notesLoaded) {
            EditText nText = findViewById(R.id.editTextNotes);
            try {
                nText.setText(getStringFromFile(mFileName));
                // The file is read a second time; both reads go through convertStreamToString, so
                // the copy matches the field text exactly.
                previousNotes = getStringFromFile(mFileName);
                notesLoaded = true;
            } catch (Exception e) {
                // A read failure closes the editor.
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent returnIntent = new Intent();
        EditText et = findViewById(R.id.editTextNotes);

        switch (item.getItemId()){
            case android.R.id.home:
            case R.id.option_cancel:
                // Unchanged text leaves at once without setting a result.
                if (et.getText().toString().equals(previousNotes)) {
                    finish();
                    return true;
                }

                if (doubleBackToExitPressedOnce) {
                    setResult(RESULT_CANCELED,returnIntent);
                    finish();
                    return true;
                }

                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

                // The Handler posts to the calling thread's looper and resets the flag, so the
                // second press must come within 2000 ms.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
                break;
            case R.id.option_save:
                // Only a completed write sets RESULT_OK and closes the editor; a failed one keeps
                // it open with the text and shows the error.
                try (FileOutputStream outputStream = new FileOutputStream(new File(mFileName))) {
                    // getBytes uses the platform default charset, as does the reader in
                    // convertStreamToString.
                    outputStream.write(et.getText().toString().getBytes());
                    outputStream.close();
                    setResult(RESULT_OK,returnIntent);
                    finish();
                } catch (IOException e) {
                    Log.e("Exception", "File write failed: " + e.toString());
                    Toast.makeText(this, R.string.msg_taskdetail_error_device_rw, Toast.LENGTH_LONG).show();
                }
                break;
        }
        // Reached after the save case and after a first press with changes, so the framework also
        // handles the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        EditText et = findViewById(R.id.editTextNotes);

        // Same rule as the menu path, but leaving goes through super.onBackPressed, and no result
        // is set here.
        if(et.getText().toString().equals(previousNotes)) {
            super.onBackPressed();
            return;
        }

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Reads line by line and appends "\n" after every line, so "a\nb" becomes "a\nb\n" and "\r\n"
     * line endings become "\n".
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Opens the file, reads all of it and closes it; a missing or unreadable file throws.
     */
    public static String getStringFromFile (String filePath) throws Exception {

        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);

        fin.close();

        return ret;
    }
}

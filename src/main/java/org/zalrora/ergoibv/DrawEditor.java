package org.zalrora.ergoibv;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Sketch editor: hosts DrawingView for the file named by the extra "draw_file", new or existing,
 * and saves the drawing there.
 */
public class DrawEditor extends AppCompatActivity {
    // Tool buttons by DrawingView mode: 0 pencil, 1 line, 2 rectangle, 3 circle, 4 oval, 5 text, 6 eraser
    private static final int[] TOOL_BUTTONS = {R.id.btnDrawPencil, R.id.btnDrawLine, R.id.btnDrawRectangle,
            R.id.btnDrawCircle, R.id.btnDrawOval, R.id.btnDrawText, R.id.btnDrawErase};

    private DrawingView drawingView;
    private String mFileName;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_editor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mFileName = getIntent().getStringExtra("draw_file");
        drawingView = findViewById(R.id.drawingView);
        drawingView.SetEditor(this);
        if (new File(mFileName).exists())
            drawingView.loadPreviousBitmap(BitmapFactory.decodeFile(mFileName));
        SetImageTrazo(0);
    }

    /**
     * Marks the button of the tool in use; DrawingView calls it back when text mode ends.
     */
    public void SetImageTrazo(int mode) {
        for (int i = 0; i < TOOL_BUTTONS.length; i++)
            findViewById(TOOL_BUTTONS[i]).setSelected(i == mode);
    }

    // Métodos invocados desde el atributo android:onClick de los botones en el layout
    public void btnToolClick(View view) {
        for (int i = 0; i < TOOL_BUTTONS.length; i++)
            if (view.getId() == TOOL_BUTTONS[i]) {
                if (i == 6)
                    drawingView.Delete();
                else
                    drawingView.SetMode(i);
                SetImageTrazo(i);
            }
    }

    public void btnDeleteAllClick(View view) {
        drawingView.DeleteAll();
    }

    public void btnColorClick(View view) {
        int id = view.getId();
        drawingView.SetColor(id == R.id.btnColorRed ? Color.RED : id == R.id.btnColorBlue ? Color.BLUE : Color.BLACK);
    }

    public void btnThicknessClick(View view) {
        drawingView.SetThickness(view.getId() == R.id.btnThick ? 15 : 5);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.option_save) {
            // A failed write keeps the editor open with the drawing.
            if (drawingView.saveDrawing(mFileName)) {
                setResult(RESULT_OK);
                finish();
            } else
                Toast.makeText(this, R.string.msg_taskdetail_error_device_rw, Toast.LENGTH_LONG).show();
            return true;
        } else if (itemId == android.R.id.home || itemId == R.id.option_cancel) {
            if (mayLeave())
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mayLeave())
            super.onBackPressed();
    }

    /**
     * Unsaved strokes need a second press within 2000 ms, as in NoteEditor.
     */
    private boolean mayLeave() {
        if (!drawingView.IsModified() || doubleBackToExitPressedOnce)
            return true;
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        return false;
    }
}

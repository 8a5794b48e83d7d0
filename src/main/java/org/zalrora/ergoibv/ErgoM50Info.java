/*
 * Shows an instructions screen. It reads the "pos" extra, which defaults to 0, and only when pos
 * is -1 does it replace the text with the first entry of the instructions array; any other pos
 * leaves the layout's own text.
 */
package org.zalrora.ergoibv;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ErgoM50Info extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ergo_m50_info);

        Intent intent = getIntent();
        int pos = intent.getIntExtra("pos",0);

        String[] strInstrucciones = getResources().getStringArray(R.array.InstruccionesErgoM50);
        TextView Texto;

        Texto = findViewById(R.id.infoTexto);

        if (pos == -1) {
            Texto.setText(strInstrucciones[0]);
        }
    }
}

/*
 * Shows the detail screen for one questionnaire item, chosen by the "pos" extra. Position -1 shows
 * the first instructions text. Any other position shows strInfos[pos], and positions 0 to 19 also
 * load a pair of images. Tapping either image switches between the full view (text plus both
 * images) and that image alone, and both click listeners share the bImageVisible flag.
 */
package org.zalrora.ergoibv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ErgoMaterInfo  extends AppCompatActivity {
    private TextView Texto;
    private ImageView Image01,Image02;
    /**
     * True while one image is shown alone, false while the text and both images are shown.
     */
    private boolean bImageVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ergo_mater_info);

        Intent intent = getIntent();
        int pos= intent.getIntExtra("pos",0);

        bImageVisible = false;

        String[] strInfos = getResources().getStringArray(R.array.InfoCuestionarioErgoMater);
        String[] strInstrucciones = getResources().getStringArray(R.array.InstruccionesErgoMater);

        Texto=findViewById(R.id.infoTexto);
        Image01=findViewById(R.id.infoImage1);
        // This listener uses Image02, which is assigned only further down. That works because the
        // click cannot be handled until onCreate has finished.
        Image01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap hides the text and the other image, leaving the tapped image
                // alone. The next tap on the visible image restores all three views.
                if (bImageVisible) {
                    Texto.setVisibility(View.VISIBLE);
                    Image01.setVisibility(View.VISIBLE);
                    Image02.setVisibility(View.VISIBLE);
                } else {
                    Texto.setVisibility(View.GONE);
                    Image01.setVisibility(View.VISIBLE);
                    Image02.setVisibility(View.GONE);
                }
                bImageVisible = !bImageVisible;
            }
        });
        Image02 =findViewById(R.id.infoImage2);
        Image02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bImageVisible) {
                    Texto.setVisibility(View.VISIBLE);
                    Image01.setVisibility(View.VISIBLE);
                    Image02.setVisibility(View.VISIBLE);
                } else {
                    Texto.setVisibility(View.GONE);
                    Image01.setVisibility(View.GONE);
                    Image02.setVisibility(View.VISIBLE);
                }
                bImageVisible = !bImageVisible;
            }
        });

        // Any pos other than -1 indexes strInfos directly, so it must lie within that array. A pos
        // past 19 that is still within the array shows its text with whatever images the layout
        // defines.
        if (pos == -1) {
            Texto.setText(strInstrucciones[0]);
        } else {
            Texto.setText(strInfos[pos]);
            // Most positions n load drawables c(n+1)a and c(n+1)b, so pos 0 loads c01a and c01b.
            // The exceptions are that pos 10 uses c11x as its first image and pos 13 uses the c20
            // pair. Reordering the cases must keep each position matched to its strInfos entry.
            switch (pos) {
                case 0:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c01a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c01b));
                    break;
                case 1:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c02a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c02b));
                    break;
                case 2:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c03a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c03b));
                    break;
                case 3:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c04a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c04b));
                    break;
                case 4:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c05a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c05b));
                    break;
                case 5:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c06a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c06b));
                    break;
                case 6:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c07a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c07b));
                    break;
                case 7:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c08a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c08b));
                    break;
                case 8:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c09a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c09b));
                    break;
                case 9:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c10a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c10b));
                    break;
                case 10:
                    // Here the first image is c11x, not c11a.
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c11x));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c11b));
                    break;
                case 11:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c12a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c12b));
                    break;
                case 12:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c13a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c13b));
                    break;
                case 13:
                    // Position 13 takes the c20 pair. The c13 pair belongs to position 12, and
                    // positions 14 to 19 return to c14 through c19.
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c20a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c20b));
                    break;
                case 14:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c14a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c14b));
                    break;
                case 15:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c15a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c15b));
                    break;
                case 16:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c16a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c16b));
                    break;
                case 17:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c17a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c17b));
                    break;
                case 18:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c18a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c18b));
                    break;
                case 19:
                    Image01.setImageDrawable(getResources().getDrawable(R.drawable.c19a));
                    Image02.setImageDrawable(getResources().getDrawable(R.drawable.c19b));
                    break;
            }
        }
    }
}

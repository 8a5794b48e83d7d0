/*
 * A touch drawing surface that keeps the picture in an off-screen white bitmap, paints freehand
 * strokes, lines, rectangles, circles, ovals and text onto it, and saves it as a PNG file. Touch
 * events go from onTouchEvent to touch_start, touch_move and touch_up. Freehand and eraser strokes
 * build m_Path and commit it when the finger lifts, and lines commit on lift too. Rectangles,
 * circles, ovals and text instead become a floating element framed by m_RMover, which the user can
 * drag until TerminarMover stamps it onto the bitmap. All drawing shares m_Paint, so the setters,
 * the eraser and text placement keep resetting its colour and width. onSizeChanged creates
 * m_Bitmap and m_Canvas, and the other drawing methods rely on them.
 */
package org.zalrora.ergoibv;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;

public class DrawingView extends View {

    public int width;
    public  int height;
    /**
     * Holds the committed picture; onDraw shows it, and DeleteAll, TerminarMover, touch_up and
     * saveDrawing draw on or read it.
     */
    private Bitmap m_Bitmap;
    private Bitmap loadedBitmap; // Almacenar el bitmap cargado temporalmente
    private Canvas m_Canvas;
    private Path m_Path;
    private Paint m_BitmapPaint;
    private Paint m_Paint;
    private DrawEditor m_Editor;
    Context m_Context;
    /**
     * Box around the floating element, padded by m_iMargenRectMover on each side; it only has
     * meaning while m_bMoverElemento is true.
     */
    Rect m_RMover;
    /**
     * Set by any touch-down, by Delete and by a confirmed DeleteAll; it is never cleared here.
     */
    private boolean m_bModified;
    /**
     * Once true, later size changes keep the existing bitmap instead of replacing it with a blank
     * one.
     */
    private boolean m_bInitialized;
    int m_iMode = 0;    //0.- Lapiz
                        //1.- Linea
                        //2.- Rectangulo
                        //3.- Circulo vacío
                        //4.- Ovalo
                        //5.- Texto
                        //6.- Borrar
    int m_iPreviousMode = 0;
    /**
     * The user's chosen colour and width; they are kept apart from m_Paint because the eraser and
     * text drawing overwrite the paint's own values.
     */
    int m_iColor = Color.BLACK;
    int m_iStrokeWidth = 5;
    /**
     * Padding for m_RMover; a rectangle from (100,100) to (200,150) gets the box (82,82,218,168).
     */
    int m_iMargenRectMover = 18;
    /**
     * Text size measured in touch_start at text size 45; the height also pushes the baseline down
     * so that m_Inicio sits near the top-left of the text.
     */
    int m_iAnchoTexto = 0;
    int m_iAltoTexto = 0;
    /**
     * True while a rectangle, circle, oval or text has been drawn but not yet stamped, so it can
     * still be dragged.
     */
    boolean m_bMoverElemento = false;
    private String m_sTexto = "";

    /**
     * Minimum movement in pixels, on either axis, before a freehand stroke is extended.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Last point added to the freehand path, used as the curve control point.
     */
    private float mX, mY;

    /**
     * Gesture start and end; for a circle these are the centre and a point on its edge, and for
     * text only m_Inicio is used.
     */
    Point m_Inicio, m_Final;

    /**
     * Used when the view is built in code; it sets up the same round-capped stroke paint as the
     * layout constructor.
     */
    public DrawingView(Context context)
    {
        super(context);
        m_Context = context;
        m_bModified = false;
        m_bInitialized = false;

        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setAntiAlias(true);
        m_Paint.setDither(true);
        m_Paint.setColor(m_iColor);
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeJoin(Paint.Join.ROUND);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setStrokeWidth(m_iStrokeWidth);

        m_Path = new Path();
        m_BitmapPaint = new Paint(Paint.DITHER_FLAG);
        m_Inicio = new Point(0,0);
        m_Final = new Point(0,0);
    }

    /**
     * Used when the view is inflated from a layout; the flags keep their default of false.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_Context = context;

        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setAntiAlias(true);
        m_Paint.setDither(true);
        m_Paint.setColor(m_iColor);
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeJoin(Paint.Join.ROUND);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setStrokeWidth(m_iStrokeWidth);
        m_Path = new Path();
        m_BitmapPaint = new Paint(Paint.DITHER_FLAG);
        m_Inicio = new Point(0,0);
        m_Final = new Point(0,0);
    }

    // Metodo para cargar la imagen previa
    public void loadPreviousBitmap(Bitmap bitmap) {
        // Only keeps the reference; onSizeChanged copies it and then recycles it, so the caller
        // must not draw this bitmap afterwards.
        loadedBitmap = bitmap;
    }

    public boolean IsModified()
    {
        return m_bModified;
    }

    public void SetEditor( DrawEditor editor )
    {
        m_Editor = editor;
    }

    public void DeleteAll()
    {
        // Stamps any floating element first, so it is committed even if the user answers No.
        if (m_bMoverElemento)
            TerminarMover();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_Context);
        alertDialogBuilder.setMessage(getResources().getString(R.string.msg_drawing_delete_all));   //Seguro de borrar todos los trazos?
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.lbyes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int id) {
                // Fills the same bitmap with white, so the committed strokes are gone for good.
                m_Bitmap.eraseColor(Color.WHITE);
                m_Canvas = new Canvas(m_Bitmap);
                invalidate();
                m_bModified=true;
            }
        });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.lbno),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                // Nada
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Switches to the eraser: a white stroke of width 40 drawn in mode 6. m_iStrokeWidth and
     * m_iColor are left untouched, so a later SetMode restores the user's pen.
     */
    public void Delete()
    {
        if (m_bMoverElemento)
            TerminarMover();

        m_Paint.setColor(Color.WHITE);
        m_Paint.setStrokeWidth(40);

        m_iMode = 6;
        m_bModified = true;
    }

    public void SetThickness( int thickness )
    {
        if (m_bMoverElemento)
            TerminarMover();

        // Applies at once to whatever mode is active, including the eraser's width of 40.
        m_Paint.setStrokeWidth(thickness);
        m_iStrokeWidth = thickness;
        invalidate();
    }

    public void SetColor( int color )
    {
        if (m_bMoverElemento)
            TerminarMover();

        m_Paint.setColor( color );
        m_iColor = color;
        invalidate();
    }

    public void SetMode( int modetrazo)
    {
        if (m_bMoverElemento)
            TerminarMover();

        // Remembered so that text mode, which is one-shot, can hand back control to this mode.
        m_iPreviousMode = m_iMode;
        m_iMode = modetrazo;
        // Undoes any eraser settings left on the shared paint.
        m_Paint.setStrokeWidth(m_iStrokeWidth);
        m_Paint.setColor(m_iColor);

        // The dialog is asynchronous, so m_sTexto only changes when OK is pressed; a touch made
        // before that places the earlier text.
        if (m_iMode == 5)
            GetTexto();
    }

    /**
     * Stamps the floating element onto m_Canvas with the same geometry that onDraw uses for its
     * preview, then clears the gesture points.
     */
    public void TerminarMover()
    {
        m_bMoverElemento = false;
        //Dibujar la figura con el mover anterior
        if (m_iMode == 2)   //Rectangulo
        {
            int le = Math.min(m_Inicio.x, m_Final.x);
            int to = Math.min(m_Inicio.y, m_Final.y);
            int ri = Math.max(m_Inicio.x, m_Final.x);
            int bo = Math.max(m_Inicio.y, m_Final.y);
            m_Canvas.drawRect(le, to, ri, bo, m_Paint);
        }
        else if (m_iMode == 3)  //Circulo
        {
            int x = m_Final.x - m_Inicio.x;
            int y = m_Final.y - m_Inicio.y;
            // The radius is the distance from centre to edge point; centre (100,100) and edge
            // (103,104) give a radius of 5.
            double radius = Math.sqrt( (x*x + y*y) );
            m_Canvas.drawCircle(m_Inicio.x, m_Inicio.y, (int)radius, m_Paint);
        }
        else if (m_iMode == 4)
        {
            RectF rectOval = new RectF(Math.min(m_Inicio.x, m_Final.x),Math.min(m_Inicio.y, m_Final.y),
                    Math.max(m_Inicio.x, m_Final.x), Math.max(m_Inicio.y, m_Final.y));
            m_Canvas.drawOval(rectOval, m_Paint);
        }
        else if (m_iMode == 5)
        {
            // Text is drawn with a thin width of 2, then the user width is put back.
            m_Paint.setStrokeWidth(2);
            m_Canvas.drawText(m_sTexto, m_Inicio.x, m_Inicio.y + m_iAltoTexto, m_Paint);
            m_Paint.setStrokeWidth(m_iStrokeWidth);

            // Text mode ends after a single placement: the previous mode returns, eraser settings
            // are reapplied if needed, and m_Editor is told of the mode.
            m_iMode = m_iPreviousMode;
            if (m_iMode == 6)
            {
                m_Paint.setColor(Color.WHITE);
                m_Paint.setStrokeWidth(40);
            }

            m_Editor.SetImageTrazo(m_iMode);
        }

        // Collapsing both points to the origin stops onDraw from still previewing the stamped
        // shape.
        m_Inicio.x  = 0;
        m_Inicio.y  = 0;
        m_Final.x   = 0;
        m_Final.y   = 0;
    }

    public void GetTexto()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(m_Context);
        alert.setTitle(getResources().getString(R.string.msg_drawing_text));     //Escriba el texto a insertar en la imagen
        final EditText input = new EditText(m_Context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setCursorVisible(true);
        alert.setView(input);
        // Back and outside taps do not dismiss it, so leaving text mode always goes through Cancel.
        alert.setCancelable(false);

        alert.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only stores the text; the mode stays 5, so the next touch places it.
                m_sTexto = input.getText().toString();
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel leaves text mode the same way TerminarMover does after stamping text.
                m_Paint.setStrokeWidth(m_iStrokeWidth);

                m_iMode = m_iPreviousMode;
                if (m_iMode == 6)
                {
                    m_Paint.setColor(Color.WHITE);
                    m_Paint.setStrokeWidth(40);
                }
                m_Editor.SetImageTrazo(m_iMode);
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        Window window = alertDialog.getWindow();
        // Opens the soft keyboard together with the dialog.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    public boolean saveDrawing(String path) {
        // Stamps any floating element first so it appears in the saved file.
        if (m_bMoverElemento)
            TerminarMover();

        FileOutputStream fos = null;
        try {
            // Creates or overwrites the file at path.
            fos = new FileOutputStream(path);
            // Failures are printed, and the caller gets false.
            return m_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed even when compress fails or throws.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // A loaded bitmap is copied as mutable ARGB_8888 so a Canvas can draw on it. It is not
        // scaled to w and h, and the source is recycled, so it is used at most once. Later size
        // changes keep drawing on it.
        if (loadedBitmap != null) {
            // Si ya hay una imagen cargada, se usa una copia modificable
            m_Bitmap = loadedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            loadedBitmap.recycle();
            loadedBitmap = null;
            m_bInitialized = true;
        } else if (!m_bInitialized) {
            // Solo crear un nuevo bitmap si no hay imagen previa
            m_Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The background is white, the same colour the eraser paints with.
            m_Bitmap.eraseColor(Color.WHITE);
            m_bInitialized = true;
        }

        // Actualiza el Canvas con el bitmap (ya sea nuevo o cargado)
        m_Canvas = new Canvas(m_Bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The committed bitmap is drawn first, then the freehand stroke in progress, which is
        // empty outside a pen or eraser gesture.
        canvas.drawBitmap( m_Bitmap, 0, 0, m_BitmapPaint);
        canvas.drawPath( m_Path, m_Paint);

        if (m_bMoverElemento) //Dibujar un rectangulo punteado cuando se esta moviendo un elemento
        {
            // The dashed frame uses the shared paint with width 5 and the current colour.
            m_Paint.setStrokeWidth(5);
            m_Paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 5));
            canvas.drawRect(m_RMover, m_Paint);
        }

        // Puts the user's width back, except when the paint is white, which is how the eraser
        // keeps its width of 40.
        if (m_Paint.getColor() != Color.WHITE)
            m_Paint.setStrokeWidth(m_iStrokeWidth);

        // Clears the dash so that later previews and stamped strokes are solid.
        m_Paint.setPathEffect(null);

        //Se dibuja la figura seleccionada, hasta el momento donde el usuario levante el dedo
        if (m_iMode == 1)
        {
            // The previews below are redrawn every frame from m_Inicio and m_Final, so they follow
            // the finger, or the box while it is being dragged.
            canvas.drawLine(m_Inicio.x, m_Inicio.y, m_Final.x, m_Final.y, m_Paint);    // Dibuja la linea
        }
        else if (m_iMode == 2)  //Dibujar un cuadrado
        {
            int left = Math.min(m_Inicio.x, m_Final.x);
            int top = Math.min(m_Inicio.y, m_Final.y);
            int right = Math.max(m_Inicio.x, m_Final.x);
            int bottom = Math.max(m_Inicio.y, m_Final.y);
            canvas.drawRect(left, top, right, bottom, m_Paint);
        }
        else if (m_iMode == 3) //Dibujar un circulo
        {
            int x = m_Final.x - m_Inicio.x;
            int y = m_Final.y - m_Inicio.y;
            double radius = Math.sqrt( (x*x + y*y) );
            canvas.drawCircle(m_Inicio.x, m_Inicio.y, (int)radius, m_Paint);
        }
        else if (m_iMode == 4)  //Dibujar un ovalo
        {
            RectF rectOval = new RectF(Math.min(m_Inicio.x, m_Final.x),Math.min(m_Inicio.y, m_Final.y),
                    Math.max(m_Inicio.x, m_Final.x), Math.max(m_Inicio.y, m_Final.y));
            canvas.drawOval(rectOval, m_Paint);
        }
        else if (m_iMode == 5) //Escribir texto
        {
            // Text is only shown after touch_up has made it float; it is not shown while the
            // finger is still down.
            if (m_bMoverElemento)   //Se dibuja el texto solo si se esta moviendo
            {
                m_Paint.setStrokeWidth(2);
                canvas.drawText(m_sTexto, m_Inicio.x, m_Inicio.y + m_iAltoTexto, m_Paint);
                m_Paint.setStrokeWidth(m_iStrokeWidth);
            }
        }
    }

    private void touch_start(float x, float y)
    {
        // A touch inside the box starts a drag and does nothing else; a touch outside stamps the
        // element and then starts a new gesture at this point.
        if (m_bMoverElemento)
        {
            if (m_RMover.contains((int)x, (int)y) == false) //Si se toca el elemento movido, no se termina el mover
                TerminarMover();
            else
                return;
        }

        if (m_iMode != 0 && m_iMode != 6)   //No es lapiz, se deja basado en coordenadas para el texto
        {
            if (m_iMode == 5)
            {
                m_Inicio.x = (int)x;
                m_Inicio.y = (int)y;
                // Text size 45 is set on the shared paint and stays there for later text.
                m_Paint.setTextSize(45);
                Rect bounds = new Rect();
                // For text at (50,60) with bounds 200 by 32, touch_up builds the box
                // (32,42,268,110). An empty string measures 0 by 0, which leaves a box of margin
                // only.
                m_Paint.getTextBounds(m_sTexto, 0, m_sTexto.length(), bounds);
                m_iAnchoTexto = bounds.width();
                m_iAltoTexto = bounds.height();

                invalidate();
            }
            else
            {
                //Se almacenan las coordenadas donde inicio el movimiento
                m_Inicio.x = (int)x;
                m_Inicio.y = (int)y;
                m_Final.x = (int)x;
                m_Final.y = (int)y;
            }
        }
        else                                //Es lapiz
        {
            // Each stroke starts a fresh path, since the previous one was already committed to the
            // bitmap.
            m_Path.reset();
            m_Path.moveTo(x, y);
            mX = x;
            mY = y;
        }
        // Set on every touch-down, even one that only stamps a floating element.
        m_bModified=true;
    }

    private void touch_move(float x, float y)
    {
        // When nothing is being dragged, shape modes track the end point and freehand modes extend
        // the path.
        if (!m_bMoverElemento || m_iMode <= 0) {
            if (m_iMode != 0 && m_iMode != 6) {
                if (m_iMode > 0) {
                    m_Final.x = (int) x;
                    m_Final.y = (int) y;
                }
            } else {
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                // Jitter smaller than the tolerance on both axes is ignored, which keeps short
                // segments out of the curve.
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Curves to the midpoint, with the last point as control, to smooth the
                    // stroke; last point (10,10) and new point (20,10) give a curve to (15,10).
                    m_Path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    mX = x;
                    mY = y;
                }
            }
        }
        else    //Si se está moviendo
        {
            // The box jumps so that its centre sits under the finger; with its centre at (150,125)
            // and the finger at (160,130), the offset is (10,5).
            int xi = (int)x - m_RMover.centerX();
            int yi = (int)y - m_RMover.centerY();

            m_RMover.offset(xi, yi);

            if (m_iMode == 3)   //Si es una circunferencia vacía, el final debe estar en el centro y desfasado una
                                //tanto por el adelanto con el que se toca la figura.
            {
                // The edge point is placed straight below the centre; half the box height minus
                // the margin is the radius again, for example 68 - 18 = 50.
                m_Inicio.x = m_RMover.centerX();
                m_Inicio.y = m_RMover.centerY();
                m_Final.x = m_Inicio.x;
                m_Final.y = m_Inicio.y + (m_RMover.height() / 2 - m_iMargenRectMover);
            }
            else    //Se almacenan los resultados para que el siguiente movimiento se realice a partir de estas posiciones
            {
                // Shape corners are rebuilt from the box minus the margin, so that the next drag
                // and TerminarMover start from these positions.
                m_Inicio.x = m_RMover.left + m_iMargenRectMover;
                m_Inicio.y = m_RMover.top + m_iMargenRectMover;
                m_Final.x = m_RMover.right - m_iMargenRectMover;
                m_Final.y = m_RMover.bottom - m_iMargenRectMover;
            }
        }
    }

    private void touch_up()
    {
        // Lifting the finger after a drag does nothing, so the element stays floating until a
        // touch outside it or a setter stamps it.
        if (!m_bMoverElemento)
        {
            if (m_iMode != 0 && m_iMode != 6)   //Dibujar las formas en el canvas una vez que se levanta el dedo de la pantalla
            {
                if (m_iMode > 0)
                {
                    if (m_iMode == 1)   //Linea
                    {
                        // Lines are stamped straight away and never float.
                        m_Canvas.drawLine(m_Inicio.x, m_Inicio.y, m_Final.x, m_Final.y, m_Paint);    // Dibuja la linea
                    }
                    else if (m_iMode == 2)  //Cuadrado
                    {
                        int le = Math.min(m_Inicio.x, m_Final.x);
                        int to = Math.min(m_Inicio.y, m_Final.y);
                        int ri = Math.max(m_Inicio.x, m_Final.x);
                        int bo = Math.max(m_Inicio.y, m_Final.y);

                        m_bMoverElemento = true;
                        m_RMover = new Rect(le-m_iMargenRectMover, to-m_iMargenRectMover, ri+m_iMargenRectMover, bo+m_iMargenRectMover);
                    }
                    else if (m_iMode == 3)  //Circulo
                    {
                        int x = m_Final.x - m_Inicio.x;
                        int y = m_Final.y - m_Inicio.y;
                        // The radius is truncated to an int, so the box can be up to a pixel
                        // smaller than the preview circle.
                        int radius = (int)Math.sqrt( (x*x + y*y) );
                        m_bMoverElemento = true;
                        m_RMover = new Rect(m_Inicio.x - radius - m_iMargenRectMover, m_Inicio.y - radius - m_iMargenRectMover,
                                m_Inicio.x + radius + m_iMargenRectMover, m_Inicio.y + radius + m_iMargenRectMover);
                    }
                    else if (m_iMode == 4)
                    {
                        int le = Math.min(m_Inicio.x, m_Final.x);
                        int to = Math.min(m_Inicio.y, m_Final.y);
                        int ri = Math.max(m_Inicio.x, m_Final.x);
                        int bo = Math.max(m_Inicio.y, m_Final.y);

                        m_bMoverElemento = true;
                        m_RMover = new Rect(le-m_iMargenRectMover, to-m_iMargenRectMover, ri+m_iMargenRectMover, bo+m_iMargenRectMover);
                    }
                    else if (m_iMode == 5)
                    {
                        m_bMoverElemento = true;
                        int le = m_Inicio.x;
                        int ri = m_Inicio.x + m_iAnchoTexto;
                        int to = m_Inicio.y;
                        int bo = m_Inicio.y + m_iAltoTexto;

                        m_RMover = new Rect(le-m_iMargenRectMover, to-m_iMargenRectMover, ri+m_iMargenRectMover, bo+m_iMargenRectMover);
                    }
                }
            }
            else  //Al final se pasa el path en caso de ser un lapiz o un borrador al canvas
            {
                // Adds the last point, then commits the stroke. Resetting the path stops onDraw
                // from drawing it a second time over the bitmap.
                m_Path.lineTo(mX, mY);
                m_Canvas.drawPath( m_Path, m_Paint);
                m_Path.reset();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        // Only down, move and up are handled; cancel and secondary-pointer actions are ignored.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Returning true keeps the gesture, so the later move and up events are delivered to this
        // view.
        return true;
    }

}

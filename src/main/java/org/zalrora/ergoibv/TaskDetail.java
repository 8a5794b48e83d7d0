/*
 * Activity that creates a new task or edits an existing one and gathers field material for it:
 * photos, videos, audio, drawings, text notes and a per-module data form. The task row lives in
 * the database through ErgoIBVDataSource. Its files sit in a folder named after the task under the
 * base app folder's ergoibvtool directory, next to the datostarea.xml file that saveXmlBaseData
 * writes. Every capture handler first saves an unsaved new task (ta_id -1) so the folder exists,
 * then stores a FileProvider URI in fileUri and starts another activity; onActivityResult uses
 * that shared URI to rename, delete or media-scan the result. onStart reloads the file grid in a
 * background AsyncTask and locks the module spinner once the XML holds module data, while the save
 * menu either inserts (ta_id -1) or updates and possibly renames the folder (ta_id >= 0).
 */
package org.zalrora.ergoibv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.CamcorderProfile;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Ventana para detalles de nueva tarea, edición de tarea existente
 * o acceso a funcionalidades de toma de datos
 */
public class TaskDetail extends AppCompatActivity {
    // Códigos para identificación de acciones tras una llamada a las actividades de
    // trabajo con ficheros multimedia (requestCode)
    public static final int REQUEST_IMAGE_CAPTURE = 100;
    public static final int REQUEST_VIDEO_CAPTURE = 102;
    public static final int REQUEST_AUDIO_CAPTURE = 101;
    public static final int REQUEST_DRAW_CAPTURE = 104;
    public static final int REQUEST_NOTE_CAPTURE = 105;
    /**
     * REQUEST_MODULE_FORM is the request code for whichever module form activity is launched; its
     * result only triggers a rescan of datostarea.xml.
     */
    public static final int REQUEST_MODULE_FORM = 200;
    /**
     * These values and the two below are sent to the form activity as the "module_id" extra,
     * chosen by the module's display name in the form row click handlers.
     */
    public static final int MODULE_MMC_SIMPLE_EMPUJE = 201;
    public static final int MODULE_MMC_SIMPLE_ARRASTRE = 202;
    public static final int MODULE_NOM036 = 36;
    public static final int MODULE_HSE = 37;

    // Códigos para identificación de solicitud de permisos en segundo plano (requestCode)
    public static final int REQUEST_AUDIO_RECORD = 103;
    /**
     * This code and REQUEST_AUDIO_RECORD route onRequestPermissionsResult back to the video or
     * audio launch that was waiting on the permission.
     */
    public static final int REQUEST_WAKE_LOCK = 106;

    // Identificador de la tarea (clave de acceso en base de datos) o valor temporal (-1)
    // para nuevas tareas aún no salvadas (ocurre cuando la tarea se crea en esta ventana)
    // si es una edición se asigna el id real de la tarea (>=0)
    // o un -2 si la tarea a editar no se encuentra en la base de datos
    private long ta_id;

    // Modo de funcionamiento de la aplicación (modo ISO o modo estándar)
    protected boolean iso;

    private Spinner spinner; // Spinner de selección del estudio de campo a realizar

    /**
     * Loaded in onCreate for an existing task, or by saveNewTask after an insert that keeps the
     * window open; it is null for a new unsaved task, which the ta_id -1 guard in each capture
     * handler resolves before task is used.
     */
    private ErgoIBVTarea task; // Tarea seleccionada para editar

    /**
     * Set to -1 for a new task until a module is picked; it is written to the database with the
     * task and compared with the stored module to detect changes in updateExistingTask.
     */
    private int selectedModule; // Identificador del módulo seleccionado en el spinner

    public void scanMedia(Context context, String path)
    {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Row that opens the selected module's form; it is hidden when no valid module is chosen and
     * gets a new click listener each time the spinner selection changes.
     */
    private LinearLayout taskDetailLayoutModuleForm;
    /**
     * Extra row shown only for module id 23, opening the same questionnaire URL used for id 12;
     * every spinner selection hides it first.
     */
    private LinearLayout taskDetailLayoutModuleWebForm;

    /**
     * Indexes each path twice: once through MediaScannerConnection with no MIME hints and an empty
     * completion callback, and once per path through scanMedia's broadcast. Paths of deleted or
     * renamed-away files are passed too, so the media store can drop their stale entries; an empty
     * list scans nothing.
     */
    private void updateScanFiles(List<String> pathnames)
    {
        MediaScannerConnection.scanFile(this, pathnames.toArray(new String[pathnames.size()]), null, (path, uri) -> {
            // Scanning completed
        });
        for (final String pathname : pathnames)
            scanMedia(TaskDetail.this, pathname);
    }

    /**
     * Blocks a second launch of the module form while one is starting: the form row click sets it,
     * and onStart clears it on return, as does saveNewTask when the name is empty.
     */
    private boolean clickedModule;

    /**
     * Runs every time the activity becomes visible, including after returning from a capture,
     * editor or form activity, so this is where the file grid and the disk-space label are
     * refreshed.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // The grid stays invisible until loadTaskFilesAsyncTask.onPostExecute shows it with the
        // freshly loaded list.
        final ExpandableGridView gridView = findViewById(R.id.gridViewFiles);
        if (gridView != null)
            gridView.setVisibility(View.INVISIBLE);

        ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
        TextView lbDiskSpace = findViewById(R.id.lbTaskDetailDiskSpace);
        if (lbDiskSpace != null)
            lbDiskSpace.setText(getResources().getString(R.string.lbDiskSpace) + " " +
                    Utils.getAvailableStorage(app.getBaseAppFolderPath()));

        // Only a saved task has a folder to list; a new task (-1) or one not found in the database
        // (-2) skips loading, and for ids >= 0 task was loaded together with the id.
        if (ta_id >= 0) {
            // Run on THREAD_POOL_EXECUTOR so the load does not queue behind other AsyncTasks on
            // the default serial executor; the integer argument is not read by doInBackground.
            loadTaskFilesAsyncTask loadFilesTask = new loadTaskFilesAsyncTask();
            // execute in parallel
            loadFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

            // Si existe módulo seleccionado debe bloquearse el spinner selector de módulos
            if (task.getModulo() != -1)
            {
                // A module id of -1 means none chosen; with a module stored, the spinner is
                // disabled once datostarea.xml already holds that module's data, so the module can
                // no longer be switched.
                File xmlDatosTareaFile =  new File (app.getBaseAppFolderPath(),
                        "ergoibvtool" +
                                File.separator + task.getCarpeta() +
                                File.separator + "datostarea.xml");
                if (hasModuleData(xmlDatosTareaFile.getAbsolutePath()))  // Módulo "Con datos", no selector
                {
                    spinner.setEnabled(false);
                }
            }
        }
        // Re-arms the module form row after coming back from a form, since its click handler sets
        // this flag to ignore repeated taps.
        clickedModule = false;
    }

    /**
     * Streams the file with a pull parser and returns true at the first start tag whose name
     * exactly equals one of the module data tags below, which is why "mmc-transporteISO" is listed
     * on its own. A missing file or any parse error returns false, which leaves the spinner
     * editable. Example: a file holding only <tarea> data and <modulo id='posturas'/> returns
     * false, since "modulo" is not in the list; a <posturas> element anywhere would return true.
     */
    private boolean hasModuleData(String xmlFilePath) {
        XmlPullParser xmlPullParser;
        try {
            BufferedReader buf = new BufferedReader(new FileReader(xmlFilePath));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(buf);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();
                    if (tag.equals("fuerzas") ||
                            tag.equals("materV2") ||
                            tag.equals("mmc-arrastre") ||
                            tag.equals("mmc-empuje") ||
                            tag.equals("mmc-lesionados") ||
                            tag.equals("mmc-transporte") ||
                            tag.equals("mmc-transporteISO") ||
                            tag.equals("mmc-levantamientoV2") ||
                            tag.equals("mmc-multipleV2") ||
                            tag.equals("mmc-sliV2") ||
                            tag.equals("mmc-vliV2") ||
                            tag.equals("oficina") ||
                            tag.equals("posturas") ||
                            tag.equals("psico") ||
                            tag.equals("repetitivas") ||
                            tag.equals("ergocheck") ||
                            tag.equals("mas50V2"))
                    {
                        buf.close();
                        return true;
                    }
                }
                eventType = xmlPullParser.next();
            }
            buf.close();
        }
        catch(Exception e)
        {
            return false;
        }
        return false;
    }

    // Acción al pulsar el botón de CAPTURAR IMÁGENES
    // Método invocado desde el atributo android:onClick del botón en el layout
    public void imgBtnCapturePictureClick(View view) {
        // The same guard opens every capture handler: an unsaved task (-1) is saved first without
        // closing, because the file needs the task folder; if saving fails (empty name, existing
        // folder, write error) nothing is launched.
        if ((ta_id == -1) && !saveNewTask(false)) return;

        // Use the Android Camera app to take photos
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera app saves the full-sized photo in the file given by a content:// URI
        ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
        // The name is "img_" plus the current epoch milliseconds, e.g. img_123.jpg; the
        // three-letter prefix is what loadTaskFilesAsyncTask uses to classify the file, so
        // prefixes here and there must match.
        File newFile = new File (app.getBaseAppFolderPath(), "ergoibvtool" +
                File.separator + task.getCarpeta() + File.separator + "img_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
        // fileUri is kept in the field because onActivityResult has no other way to learn which
        // file this request targeted.
        fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", newFile);   // Generate URI using FileProvider
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        takePictureIntent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, true);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);   // Takes a picture and saves the photo in the file referenced by fileUri
    }

    // Acción al pulsar el botón de CAPTURAR VÍDEO
    // Método invocado desde el atributo android:onClick del botón en el layout
    public void imgBtnCaptureVideoClick(View view) {

        if ((ta_id == -1) && !saveNewTask(false)) return;

        ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
        // Compruebo espacio disponible y calculo duración potencial disponible de vídeo según resoluciones
        long available = Utils.getAvailableStorageBytes(app.getBaseAppFolderPath());
        String msgVideoDuration = getResources().getString(R.string.lbVideoDurationEstimation) + " ";
        String durations = "";
        int target;
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P); // 4K 3840 x 2160
            // target is bytes per second: the profile rates are bits per second, so their sum is
            // divided by 8. Example: 17,000,000 video plus 128,000 audio bits/s gives 2,141,000
            // bytes/s; with 4,000,000,000 bytes free, 4,000,000,000 / 2,141,000 = 1868 s, and 1868
            // / 60 = 31 min.
            target = (camcorderProfile.videoBitRate + camcorderProfile.audioBitRate) / 8;
            durations += "\n" + (((int) (available / target)) / 60) + " min (UHD 4K)";
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P); // 1080p 1920 x 1080
            target = (camcorderProfile.videoBitRate + camcorderProfile.audioBitRate) / 8;
            durations += "\n" + (((int) (available / target)) / 60) + " min (Full HD 1080p)";
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P); // 720p 1280 x 720
            target = (camcorderProfile.videoBitRate + camcorderProfile.audioBitRate) / 8;
            durations += "\n" + (((int) (available / target)) / 60) + " min (HD 720p)";
        }
        // Only the profiles the device reports are listed; with none of the three, no estimate
        // toast is shown.
        if (durations.length() > 0)
            Toast.makeText(this, msgVideoDuration + durations, Toast.LENGTH_LONG).show();

        // WAKE_LOCK is a normal permission, normally granted at install; when it is reported as
        // not granted, a request is made and onRequestPermissionsResult starts the recording
        // either way, with or without the lock.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            // Use the Android Camera app to take videos
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // resolveActivity returns null when no app handles ACTION_VIDEO_CAPTURE; then nothing
            // starts and no lock is taken.
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                File newFile = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                        File.separator + task.getCarpeta() + File.separator + "vid_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
                fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", newFile);  // Generate URI using FileProvider

                // Bloqueo de suspensión mientras se graba; se libera en onActivityResult
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, and ACQUIRE_CAUSES_WAKEUP
                // turns it on when acquired; the tag string only labels the lock in system
                // diagnostics.
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ErgoIBV:wakelocktag");
                // Held with no timeout for the whole recording; onActivityResult releases it.
                wakeLock.acquire();
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
            }
        } else {
            // The answer arrives in onRequestPermissionsResult with REQUEST_WAKE_LOCK, which
            // builds a new file name and intent there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WAKE_LOCK}, REQUEST_WAKE_LOCK);
        }
    }

    // Acción al pulsar el botón de CAPTURAR AUDIO
    // Método invocado desde el atributo android:onClick del botón en el layout
    public void imgCaptureAudioClick(View view) {
        if ((ta_id == -1) && !saveNewTask(false)) return;

        ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
        // Create audio file
        File newFile = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                File.separator + task.getCarpeta() + File.separator + "aud_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
        // The URI is stored even when the permission is missing; in that case
        // onRequestPermissionsResult later creates another timestamped name and overwrites
        // fileUri.
        fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", newFile);  // Generate URI using FileProvider

        // Requests permission for callback
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Recording happens in the in-app AudioRecorder, which receives the absolute file path
            // in the "audio_file" extra and is matched on return by REQUEST_AUDIO_CAPTURE.
            Intent intent = new Intent(TaskDetail.this, AudioRecorder.class);
            intent.putExtra("audio_file", newFile.getAbsolutePath());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_AUDIO_CAPTURE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_RECORD);
        }
    }

    // Acción al pulsar el botón de crear NOTAS
    // Método invocado desde el atributo android:onClick del botón en el layout
    public void imgCaptureNotesClick(View view) {
        if ((ta_id == -1) && !saveNewTask(false)) return;

        ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
        // Use a Text Note application below
        File newFile = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                File.separator + task.getCarpeta() + File.separator + "txtnotes.txt");
        // Notes use the fixed name txtnotes.txt, so every tap on this button targets the same
        // single notes file of the task instead of a new timestamped one.
        fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", newFile);  // Generate URI using FileProvider
        Intent intent = new Intent(TaskDetail.this, NoteEditor.class);
        intent.putExtra("notes_file", newFile.getAbsolutePath());
        startActivityForResult(intent, REQUEST_NOTE_CAPTURE);
    }

    // Acción al pulsar el botón de crear DIBUJOS
    // Método invocado desde el atributo android:onClick del botón en el layout
    public void imgCaptureDrawingClick(View view) {
        if ((ta_id == -1) && !saveNewTask(false)) return;

        ErgoIBVApplication app= (ErgoIBVApplication) getApplication();
        // Use a Drawing application below
        File newFile = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                File.separator + task.getCarpeta() + File.separator + "cro_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
        // The "cro_" prefix marks drawings; DrawEditor gets the path in "draw_file", and tapping
        // the thumbnail later reopens the same path in DrawEditor.
        fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", newFile);  // Generate URI using FileProvider
        Intent intent = new Intent(TaskDetail.this, DrawEditor.class);
        intent.putExtra("draw_file", newFile.getAbsolutePath());
        startActivityForResult(intent, REQUEST_DRAW_CAPTURE);
    }

    /**
     * Back only leaves on a second press within 2000 ms: the first press sets the flag, shows a
     * hint and posts a reset; a second press that finds the flag set runs the default handler.
     * Edits are not saved on this exit.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        // The Handler is created on the UI thread, so the reset lambda runs there as well, without
        // racing the flag checks.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    /**
     * Set by each capture launch, by the module form launch and by the grid's photo, video, audio
     * and drawing taps; onActivityResult reads whatever was set last to know which file the result
     * concerns.
     */
    private Uri fileUri; // Referencia a fichero resultado recuperado por el intent de estudio multimedia

    // Final de ciclo de actividad de cámara/vídeocámara etc.
    // Responde a llamada activity Intent
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // fileUri is a FileProvider content URI. Its path, "/ergoibvtool/<task folder>/<file>",
        // names the real file under the base folder, which renames and scans need.
        String filePath = (fileUri == null) ? null : new File(((ErgoIBVApplication) getApplication()).getBaseAppFolderPath(), fileUri.getPath()).getPath();

        // filePath joins the base folder with the URI path. Example: base /data/x and URI path
        // /ergoibvtool/T1/img_123.jpg give /data/x/ergoibvtool/T1/img_123.jpg; it is null when
        // fileUri was never set. The blocks below are independent ifs keyed by requestCode.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // A camera app may return the saved file's URI in data; when its path differs from
                // fileUri's, the photo was written elsewhere and is renamed onto the expected path
                // so it lands in the task folder with the img_ prefix.
                if (data != null) {
                    Uri _uri = data.getData();
                    if ((_uri != null) && (_uri.getPath() != null) && (fileUri != null) && !_uri.getPath().equals(fileUri.getPath())) {
                        // Localizo y referencio el fichero de datos de la foto obtenida
                        File takenFile = new File(_uri.getPath());
                        // Lo renombro al nombre del fichero esperado
                        boolean fRename = takenFile.renameTo(new File(filePath));
                        if (fRename) {
                            String _path = _uri.getPath();
                            ArrayList<String> arPaths = new ArrayList<>();
                            arPaths.add(_path);
                            // The former path is scanned too, so the media store forgets the file
                            // at its old location.
                            updateScanFiles(arPaths);
                        }
                    }
                }
                // The expected path is scanned whatever data held, since with EXTRA_OUTPUT the
                // camera app may return no data at all and write straight to the target.
                if (fileUri != null) {
                    ArrayList<String> arPaths = new ArrayList<>();
                    arPaths.add(filePath);
                    updateScanFiles(arPaths);
                }
            }
        }

        // The lock is released before the result is examined, so a cancelled or failed recording
        // does not keep the screen on; isHeld avoids a second release, and any exception, such as
        // a null lock when video started without one, is ignored.
        if (requestCode == REQUEST_VIDEO_CAPTURE)   // Liberar bloqueo suspensión
        {
            try {
                if (wakeLock.isHeld())
                    wakeLock.release();
            } catch (Exception e) {
            }

            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri _uri = data.getData();
                    // Same relocation as for photos; here the rename result is not checked and the
                    // former path is not scanned.
                    if ((_uri != null) && (_uri.getPath() != null) && (fileUri != null) && !_uri.getPath().equals(fileUri.getPath())) {
                        // Localizo y referencio el fichero de datos de vídeo obtenido
                        File takenFile = new File(_uri.getPath());
                        takenFile.renameTo(new File(filePath));
                    } else {
                        // When the returned path matches the expected URI path, that returned path
                        // is scanned directly.
                        if ((fileUri != null) && (_uri != null)) {
                            String _path = _uri.getPath();
                            ArrayList<String> arPaths = new ArrayList<>();
                            arPaths.add(_path);
                            updateScanFiles(arPaths);
                        }
                    }
                }
                if (fileUri != null) {
                    ArrayList<String> arPaths = new ArrayList<>();
                    arPaths.add(filePath);
                    updateScanFiles(arPaths);
                }
            } else {
                // Borrado del fichero del vídeo descartado
                String[] splitPath = (fileUri == null) ? new String[0] : fileUri.getPath().split(File.separator);
                // A cancelled or failed recording may leave a file at the target, whose name is
                // the last segment of fileUri's path. Example: "/ergoibvtool/T1/vid_123.mp4"
                // splits into "", "ergoibvtool", "T1", "vid_123.mp4", so vid_123.mp4 is deleted
                // from the task folder; a null URI gives an empty array and nothing is deleted.
                if (splitPath.length > 1) {
                    String fileName = splitPath[splitPath.length - 1];
                    ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
                    File file = new File (app.getBaseAppFolderPath(),
                            "ergoibvtool" +
                                    File.separator + task.getCarpeta() + File.separator + fileName);
                    if (file.exists())
                        file.delete();
                }
            }
        }
        // AudioRecorder results get the same rename-then-scan handling as photos, using the path
        // stored when the recorder was launched.
        if (requestCode == REQUEST_AUDIO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri _uri = data.getData();
                    if ((_uri != null) && (_uri.getPath() != null) && (fileUri != null) && !_uri.getPath().equals(fileUri.getPath())) {
                        File takenFile = new File(_uri.getPath());
                        boolean fRename = takenFile.renameTo(new File(filePath));
                        if (fRename) {
                            String _path = _uri.getPath();
                            ArrayList<String> arPaths = new ArrayList<>();
                            arPaths.add(_path);
                            updateScanFiles(arPaths);
                        }
                    }
                }
                if (fileUri != null) {
                    ArrayList<String> arPaths = new ArrayList<>();
                    arPaths.add(filePath);
                    updateScanFiles(arPaths);
                }
            }
        }
        // The soft keyboard is hidden first, whatever the result; the notes file is rescanned only
        // on RESULT_OK.
        if (requestCode == REQUEST_NOTE_CAPTURE)
        {
            Utils.hideSoftKeyboard(this);
            if (resultCode == RESULT_OK) {
                if (fileUri != null) {
                    ArrayList<String> arPaths = new ArrayList<>();
                    arPaths.add(filePath);
                    updateScanFiles(arPaths);
                }
            }
        }
        if (requestCode == REQUEST_DRAW_CAPTURE)
        {
            if (resultCode == RESULT_OK) {
                if (fileUri != null) {
                    ArrayList<String> arPaths = new ArrayList<>();
                    arPaths.add(filePath);
                    updateScanFiles(arPaths);
                }
            }
        }
        // For this request fileUri points at datostarea.xml, set by the form row click handler, so
        // the data file the form may have rewritten is rescanned.
        if (requestCode == REQUEST_MODULE_FORM)
        {
            if (resultCode == RESULT_OK) {
                if (fileUri != null) {
                    ArrayList<String> arPaths = new ArrayList<>();
                    arPaths.add(filePath);
                    updateScanFiles(arPaths);
                }
            }
        }
    }

    /**
     * Null until a recording is started with the lock; it is released in the REQUEST_VIDEO_CAPTURE
     * branch of onActivityResult.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Continues the action that was waiting on a runtime permission: REQUEST_AUDIO_RECORD repeats
     * the audio launch with a fresh timestamped name, and REQUEST_WAKE_LOCK starts video with the
     * lock when granted and without it when refused. An empty grantResults array means the request
     * was cancelled and is treated as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_AUDIO_RECORD) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // The user gets the permission. Call the specific action to take on permission granted
                ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
                // Create audio file
                File newFile = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                        File.separator + task.getCarpeta() + File.separator + "aud_" + Calendar.getInstance().getTimeInMillis() + ".mp4");

                fileUri = FileProvider.getUriForFile(this, "org.zalrora.ergoibv.fileprovider", newFile);  // Generate URI using FileProvider
                Intent intent = new Intent(TaskDetail.this, AudioRecorder.class);
                intent.putExtra("audio_file", newFile.getAbsolutePath());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_AUDIO_CAPTURE);
            } else {
                // The user doesn't get the permission. Show a message
                Toast.makeText(this, R.string.msg_error_audio_permission, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_WAKE_LOCK) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Use the Android Camera app to take videos and check if it is OK
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
                    File newFile = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                            File.separator + task.getCarpeta() + File.separator + "vid_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
                    fileUri = FileProvider.getUriForFile(this, "org.zalrora.ergoibv.fileprovider", newFile);    // Generate URI using FileProvider
                    // Bloqueo de suspensión mientras se graba
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ErgoIBV:wakelocktag");
                    wakeLock.acquire();
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                }
            } else {
                // Sin permiso se graba sin bloqueo de suspensión
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // A refusal does not block recording; only the lock is skipped, so
                // onActivityResult finds no newly acquired lock to release.
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
                    File newFile = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                            File.separator + task.getCarpeta() + File.separator + "vid_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
                    fileUri = FileProvider.getUriForFile(this, "org.zalrora.ergoibv.fileprovider", newFile);    // Generate URI using FileProvider
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                }
            }
        }
    }

    /**
     * Shared by the back button, the home and cancel menu items and the cancel path of
     * saveNewTask; each sets it and posts a reset after 2000 ms, so a second press within that
     * window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    /**
     * Home and cancel follow the same double-press rule as back. Save dispatches on ta_id: -1
     * inserts and closes, >= 0 updates and closes, and -2 (task not found) does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if ((itemId == android.R.id.home) || (itemId == R.id.option_cancel)) {
            if (doubleBackToExitPressedOnce) {
                this.finish();  // Sólo se sale tras una segunda pulsación
                return true;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
        } else if (itemId == R.id.option_save) {
            // Salvar edición, creación de tarea
            if (ta_id == -1)
                saveNewTask(true);
            else if (ta_id >= 0)
                updateExistingTask(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Spinner adapter over the application's module list; position 0 is the "select..."
     * placeholder and the others show name and icon. isEnabled makes modules whose getActivado()
     * is not 1 unpickable, and getDropDownView greys them out.
     */
    public class ErgoIBVModulosAdapter extends ArrayAdapter<ErgoIBVModulo>
    {
        private final Context context;
        private final List<ErgoIBVModulo> modules;

        public ErgoIBVModulosAdapter(Context context, List<ErgoIBVModulo> modules) {
            super(context, R.layout.taskdetail_module_item, modules);
            this.context = context;
            this.modules = modules;
        }

        @Override
        public boolean isEnabled(int pos)
        {
            // Position 0 is treated like any other row, so whether the placeholder can be picked
            // depends on its own activado value.
            return modules.get(pos).getActivado() == 1;
        }

        /**
         * Builds the closed spinner's face: a fresh view is inflated on every call without reusing
         * convertView, and unlike the drop-down no disabled styling is applied.
         */
        @NonNull
        @Override
        public View getView(int pos, View convertView, @NonNull ViewGroup container) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Selector de tamaño y estructura de los ítems tanto del enunciado del selector de módulos como de los ítems desplegables
            @SuppressLint({"ViewHolder", "InflateParams"})
            View selector = null;
            // The placeholder uses the plain platform row in hint colour, so it reads as a prompt
            // rather than a module.
            if (pos == 0) {      // Primer elemento es valor por defecto: "selecciona..."
                selector = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, container, false);
                TextView textView = selector.findViewById(android.R.id.text1);
                textView.setTextColor(getResources().getColor(R.color.ergo_ibv_text_edittext_hint));
                textView.setText(modules.get(pos).getNombre());
            } else {
                selector = inflater.inflate(R.layout.taskdetail_module_item, container, false);
                TextView textView = selector.findViewById(R.id.task_detail_module_name);
                TextView viewDes = selector.findViewById(R.id.task_detail_module_disabled);
                ImageView imageView = selector.findViewById(R.id.task_detail_module_icon);
                textView.setText(modules.get(pos).getNombre());
                viewDes.setVisibility(View.INVISIBLE);  // Por defecto no muestro el texto que indica "deshabilitado"
                imageView.setImageDrawable(getResources().getDrawable(modules.get(pos).getIcono()));
            }
            return selector;
        }

        /**
         * Real modules get one of three looks: a disabled module other than the MMC group shows
         * the disabled label, hint-coloured text and its disabled icon; the enabled MMC group
         * shows the arrow icon for its submodule list; anything else shows its normal icon. The
         * MMC group is recognised by its acronym string, not by id.
         */
        @Override    // Mostramos los ítems desplegables del spinner
        public View getDropDownView(int pos, View convertView, @NonNull ViewGroup container)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Selector de tamaño y estructura de los ítems tanto del enunciado del selector de módulos como de los ítems desplegables
            @SuppressLint({"ViewHolder", "InflateParams"}) View selector = null;
            if (pos == 0) {      // Primer elemento es valor por defecto: "selecciona..."
                selector = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, container, false);
                TextView textView = selector.findViewById(android.R.id.text1);
                textView.setTextColor(getResources().getColor(R.color.ergo_ibv_text_edittext_hint));
                textView.setText(modules.get(pos).getNombre());
            } else {
                selector = inflater.inflate(R.layout.taskdetail_module_item, container, false);
                TextView textView = selector.findViewById(R.id.task_detail_module_name);
                TextView viewDes = selector.findViewById(R.id.task_detail_module_disabled);
                ImageView imageView = selector.findViewById(R.id.task_detail_module_icon);
                textView.setText(modules.get(pos).getNombre());
                viewDes.setVisibility(View.INVISIBLE);  // Por defecto no muestro el texto que indica "deshabilitado"
                if (modules.get(pos).getActivado() == 0 &&
                        !modules.get(pos).getAcronimo().equals(getString(R.string.module_ergo_mmc_acronym)))
                {
                        viewDes.setVisibility(View.VISIBLE);    // Hago visible la cadena que indica "deshabilitado"
                        textView.setTextColor(getResources().getColor(R.color.ergo_ibv_text_edittext_hint));
                        viewDes.setTextColor(getResources().getColor(R.color.ergo_ibv_text_edittext_hint));
                        imageView.setImageDrawable(getResources().getDrawable(modules.get(pos).getIcono_des()));
                } else if (modules.get(pos).getAcronimo().equals(getString(R.string.module_ergo_mmc_acronym)) &&
                        modules.get(pos).getActivado() == 1) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.flechasubmodulos));
                } else
                    imageView.setImageDrawable(getResources().getDrawable(modules.get(pos).getIcono()));
            }
            // Cerrar teclado si se abrió al acceder al spinner
            InputMethodManager methodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Opening the drop-down from a focused text field can leave the keyboard over the
            // list, so it is closed whenever the input method is accepting text; this check runs
            // for every drop-down row built.
            if (methodManager.isAcceptingText())
                Utils.hideSoftKeyboard(TaskDetail.this);
            return selector;
        }
    }

    // Al crear, se configura la ventana detalle de la tarea
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before any findViewById, ta_id must be read before
        // iso is chosen, and iso must be known before the module list is built, because
        // app.getModulos(iso) picks the list that every later position lookup indexes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        taskDetailLayoutModuleForm = findViewById(R.id.taskDetailLayoutModuleForm);
        taskDetailLayoutModuleWebForm = findViewById(R.id.taskDetailLayoutModuleWebForm);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Auto detectar empresas existentes --------------------------------------------------
        AutoCompleteTextView edtTxtEmpresa = findViewById(R.id.txtTaskDetailEnterprise);
        // The data source is opened read-only around each query and closed right after; the same
        // object is reopened below for the task lookups.
        ErgoIBVDataSource ds = new ErgoIBVDataSource(this);

        ds.openR();
        List<String> values = ds.getEmpresas();
        ds.close();

        // Known company names feed the autocomplete so an existing company can be picked instead
        // of retyped.
        ArrayAdapter<String> adapter = new ArrayAdapter<> (this, android.R.layout.simple_dropdown_item_1line, values);
        edtTxtEmpresa.setAdapter(adapter);
        // ------------------------------------------------------------------------------------

        Intent intent = getIntent();
        // The -1 default covers both an explicit new task and a launch without the extra.
        ta_id = intent.getLongExtra("ta_id", -1);   // Id tarea (-1 valor por defecto, nueva tarea)

        if (ta_id == -1)    //////// MODO ISO ACTIVADO/DESACTIVADO ////////
        {
            // Si estoy creando una nueva tarea, me cojo la configuración de preferencias
            // Si estoy editando una ya existente, me cojo el valor de dicha tarea
            SharedPreferences settings;
            settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            iso = settings.getBoolean("modo_iso", false);
        } else {
            ds.openR();
            // If the task is missing, iso keeps its default false; the -2 marking and finish()
            // happen further down.
            ErgoIBVTarea isoTask = ds.getTaskById(ta_id);
            if (isoTask != null)
                iso = isoTask.iso();
            ds.close();
        }

        ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
        // Cojo la lista de módulos según el valor "iso"
        ErgoIBVModulosAdapter adapterModulos = new ErgoIBVModulosAdapter(this, app.getModulos(iso));
        spinner = findViewById(R.id.spinnerModules);
        // The adapter and the listener both use app.getModulos(iso), so spinner positions and
        // module ids stay aligned.
        spinner.setAdapter(adapterModulos);   // Asigno adaptador creado previamente
        // Each selection stores the module id and rewires the form rows: a negative id hides the
        // form row, id 12 makes it open the online questionnaire URL, and any other id shows it as
        // a launcher for the module's form activity; id 23 also shows the web form row with the
        // same URL.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int pos, long id) {
                TextView lbModuleFormText = findViewById(R.id.task_detail_txt_module_form); // Texto formulario seleccionado
                ImageView lbModuleIcon = findViewById(R.id.task_detail_module_form_icon);   // Icono formulario

                ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
                // selectedModule is only remembered here; it reaches the database when the task is
                // saved or updated.
                selectedModule = app.getModulos(iso).get(pos).getId();
                taskDetailLayoutModuleWebForm.setVisibility(View.GONE);

                if (app.getModulos(iso).get(pos).getId() < 0) // Sin módulo válido (p. ej. -1, "elige..." por defecto)
                    taskDetailLayoutModuleForm.setVisibility(View.GONE);
                else if (app.getModulos(iso).get(pos).getId() == 12) {
                    // Icono y texto del cuestionario online
                    if (lbModuleIcon != null)
                        lbModuleIcon.setImageDrawable(getResources().getDrawable(R.drawable.cuestionarios4));

                    if (lbModuleFormText != null)
                        lbModuleFormText.setText(getResources().getString(R.string.lbPsicoOnline));
                    taskDetailLayoutModuleForm.setVisibility(View.VISIBLE);
                    // The task is persisted before the URL opens: an existing task runs
                    // updateExistingTask without closing, and a new one is inserted by
                    // saveNewTask, after which saveXmlBaseData rewrites its base XML. isNew is
                    // captured before saveNewTask changes ta_id.
                    taskDetailLayoutModuleForm.setOnClickListener(v -> {
                        boolean isNew = (ta_id == -1);
                        if ((ta_id != -1) || saveNewTask(false))
                        {
                            if (!isNew)
                                updateExistingTask(false);
                            else
                                saveXmlBaseData(task, false);
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_cslaboral)));
                            startActivity(urlIntent);
                        }
                    });
                } else {
                    // Icono y texto del formulario del módulo
                    if (lbModuleIcon != null)
                        lbModuleIcon.setImageDrawable(getResources().getDrawable(R.drawable.icoformulario));

                    if (lbModuleFormText != null)
                        lbModuleFormText.setText(getResources().getString(R.string.lbModuleForm));
                    if (app.getModulos(iso).get(pos).getId() == 23)
                    {
                        taskDetailLayoutModuleWebForm.setVisibility(View.VISIBLE);
                        taskDetailLayoutModuleWebForm.setOnClickListener(v -> {
                            boolean isNew = (ta_id == -1);
                            if ((ta_id != -1) || saveNewTask(false))
                            {
                                if (!isNew)
                                    updateExistingTask(false);
                                else
                                    saveXmlBaseData(task, false);
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_cslaboral)));
                                startActivity(urlIntent);
                            }
                        });
                    }
                    // Class name and module name are read now and captured by the lambda, so a
                    // later selection installs a new listener instead of changing this one.
                    String nombreClase = app.getModulos(iso).get(pos).getFormulario();
                    String moduleName = app.getModulos(iso).get(pos).getNombre();
                    taskDetailLayoutModuleForm.setVisibility(View.VISIBLE);
                    taskDetailLayoutModuleForm.setOnClickListener(v -> {
                        // Repeated taps are ignored until onStart clears the flag after return, or
                        // until a save refused for a missing name clears it.
                        if (clickedModule)
                            return;

                        clickedModule = true;

                        boolean isNew = (ta_id == -1);
                        if ((ta_id != -1) || saveNewTask(false))
                        {
                            if (!isNew)
                                updateExistingTask(false);
                            else
                                saveXmlBaseData(task, false);
                            try {
                                ErgoIBVApplication app1 = (ErgoIBVApplication) getApplication();
                                File newFile = new File(app1.getBaseAppFolderPath(), "ergoibvtool" +
                                        File.separator + task.getCarpeta() + File.separator + "datostarea.xml");
                                // fileUri now points at datostarea.xml so the REQUEST_MODULE_FORM
                                // result rescans that file in onActivityResult.
                                fileUri = FileProvider.getUriForFile(getApplicationContext(), "org.zalrora.ergoibv.fileprovider", newFile);  // Generate URI using FileProvider

                                // The form activity is loaded by the fully qualified class name
                                // from the module table; a name that cannot be loaded throws, the
                                // exception is caught below and nothing opens.
                                Class<?> nuevaActividad = Class.forName(nombreClase);             // Clase de la actividad del formulario
                                Intent intent1 = new Intent(TaskDetail.this, nuevaActividad);

                                // Four modules are told apart only by display name and get a
                                // module_id extra: the simple push and pull MMC entries,
                                // MODULE_NOM036 and MODULE_HSE; any other module gets no extra.
                                if (moduleName.equals(getResources().getString(R.string.module_ergo_mmc_simple_empuje)))
                                    intent1.putExtra("module_id", MODULE_MMC_SIMPLE_EMPUJE);
                                else if (moduleName.equals(getResources().getString(R.string.module_ergo_mmc_simple_arrastre)))
                                    intent1.putExtra("module_id", MODULE_MMC_SIMPLE_ARRASTRE);
                                else if (moduleName.equals(getResources().getString(R.string.module_ergo_nom_036)))
                                    intent1.putExtra("module_id", MODULE_NOM036);
                                else if (moduleName.equals(getResources().getString(R.string.module_ergo_hse)))
                                    intent1.putExtra("module_id", MODULE_HSE);

                                // The form receives the data file path and the task id; ta_id is
                                // >= 0 here because the save above succeeded.
                                intent1.putExtra("form_file", newFile.getAbsolutePath());
                                intent1.putExtra("ta_id", ta_id);
                                startActivityForResult(intent1, REQUEST_MODULE_FORM);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // A negative id here always means a new task, since -2 is assigned only in the else branch
        // below.
        if (ta_id < 0)      // Nueva tarea
        {
            selectedModule = -1;
            taskDetailLayoutModuleForm.setVisibility(View.GONE);
        } else {
            ds.openR();
            task = ds.getTaskById(ta_id);
            ds.close();
            // finish() only schedules the close, so the rest of onCreate still runs; ta_id -2
            // keeps onStart and the save menu away from the null task.
            if (task == null) {    // Tarea no encontrada
                ta_id = -2;
                finish();
            } else {
                // Looks for the spinner position whose module id equals the stored one;
                // setSelection with animate false selects it, and the form row listener for that
                // module is installed directly, with the same save-then-launch steps as the
                // spinner listener.
                if (task.getModulo() != -1) {
                    for (int i = 0; i < app.getModulos(iso).size(); i++) {
                        if (app.getModulos(iso).get(i).getId() == task.getModulo()) {
                            spinner.setSelection(i, false);
                            selectedModule = task.getModulo();

                            String nombreClase = app.getModulos(iso).get(i).getFormulario();
                            String moduleName = app.getModulos(iso).get(i).getNombre();
                            taskDetailLayoutModuleForm.setVisibility(View.VISIBLE);
                            // Asigno el Listener al formulario
                            taskDetailLayoutModuleForm.setOnClickListener(v -> {
                                boolean isNew = (ta_id == -1);
                                if ((ta_id != -1) || saveNewTask(false))
                                {
                                    if (!isNew)
                                        updateExistingTask(false);
                                    else
                                        saveXmlBaseData(task, false);
                                    try {
                                        ErgoIBVApplication app1 = (ErgoIBVApplication) getApplication();
                                        File newFile = new File(app1.getBaseAppFolderPath(), "ergoibvtool" +
                                                File.separator + task.getCarpeta() + File.separator + "datostarea.xml");
                                        fileUri = FileProvider.getUriForFile(getApplicationContext(), "org.zalrora.ergoibv.fileprovider", newFile);  // Generate URI using FileProvider

                                        Class<?> nuevaActividad = Class.forName(nombreClase);             // Clase de la actividad del formulario
                                        Intent intent1 = new Intent(TaskDetail.this, nuevaActividad);
                                        if (moduleName.equals(getResources().getString(R.string.module_ergo_mmc_simple_empuje)))
                                            intent1.putExtra("module_id", MODULE_MMC_SIMPLE_EMPUJE);
                                        else if (moduleName.equals(getResources().getString(R.string.module_ergo_mmc_simple_arrastre)))
                                            intent1.putExtra("module_id", MODULE_MMC_SIMPLE_ARRASTRE);
                                        if (moduleName.equals(getResources().getString(R.string.module_ergo_nom_036)))
                                            intent1.putExtra("module_id", MODULE_NOM036);
                                        else if (moduleName.equals(getResources().getString(R.string.module_ergo_hse)))
                                            intent1.putExtra("module_id", MODULE_HSE);

                                        intent1.putExtra("form_file", newFile.getAbsolutePath());
                                        intent1.putExtra("ta_id", ta_id);
                                        startActivityForResult(intent1, REQUEST_MODULE_FORM);
                                    } catch (ClassNotFoundException e) {
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
                // Rellenar formulario con los datos de los campos en edición
                EditText edtTxtNombre = findViewById(R.id.txtTaskDetailName);
                // Fields are filled from the stored task, and the keyboard is kept hidden so
                // opening an existing task does not pop it up.
                EditText txtTxtNotes = findViewById(R.id.txtTaskDetailNotes);

                if (task != null) {
                    edtTxtNombre.setText(task.getNombre());
                    edtTxtEmpresa.setText(task.getEmpresa());
                    txtTxtNotes.setText(task.getNotas());
                    // Teclado oculto al abrir la ventana
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } else
                    Toast.makeText(this, "ta_id null", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Guarda los datos de una nueva tarea y la crea en base de datos
    // Si la operación se ejecutó con éxito asigna el id de la nueva tarea a ta_id
    protected boolean saveNewTask(boolean closeOnSave) {
        // Returns true only when a row was inserted; ta_id then holds the new id, result code 2 is
        // set and datostarea.xml has its base data. closeOnSave true is the menu path, which also
        // finishes after a failure once a name is given; false is the capture and form path, which
        // stays open and loads task.
        EditText edtTxtNombre = findViewById(R.id.txtTaskDetailName);

        // An empty name either cancels (menu path) or just asks for a name (capture and form
        // path).
        if (!edtTxtNombre.getText().toString().equals(""))
        {
            String nombreTarea = edtTxtNombre.getText().toString();
            nombreTarea = Utils.getSafeFolderName(nombreTarea);
            ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
            // The folder is ergoibvtool/ plus the sanitised name from Utils.getSafeFolderName, so
            // two names that sanitise to the same folder collide and the second one is refused.
            File baseAppDir = new File (app.getBaseAppFolderPath(), "ergoibvtool" + File.separator + nombreTarea);
            // Si la carpeta ya existe no se puede crear la tarea
            if (!baseAppDir.isDirectory()) {
                // An existing folder stops creation, so a new task never picks up files from
                // another task's folder; a mkdirs failure is reported as a device read/write
                // error.
                if(baseAppDir.mkdirs()) {
                    edtTxtNombre = findViewById(R.id.txtTaskDetailName);
                    AutoCompleteTextView empresa = findViewById(R.id.txtTaskDetailEnterprise);
                    EditText notas = findViewById(R.id.txtTaskDetailNotes);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    Calendar cal = Calendar.getInstance();
                    // The display name keeps the typed text while carpeta holds the sanitised
                    // folder name; the date is the creation time in epoch milliseconds, and iso
                    // comes from the preference as it is now.
                    ErgoIBVTarea tmp = new ErgoIBVTarea(edtTxtNombre.getText().toString(), empresa.getText().toString(),
                            cal.getTimeInMillis(), selectedModule, notas.getText().toString(), nombreTarea, settings.getBoolean("modo_iso", false));
                    ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
                    ds.openW();
                    // A negative id from insertTask means the insert failed; the toast reports it
                    // and, on the menu path, the window closes.
                    long _ta_id = ds.insertTask(tmp);
                    if (_ta_id >= 0) {
                        tmp.setId(_ta_id);
                        Intent intent = new Intent();
                        // Result code 2 is set after every successful insert, and
                        // updateExistingTask sets it after each successful update.
                        setResult(2, intent);
                        saveXmlBaseData(tmp, false);
                        ta_id = _ta_id;                     // Variable en ambito de la clase
                        if (closeOnSave) {
                            ds.close();
                            this.finish();
                        } else {
                            // Reloading from the database gives task the stored id and values that
                            // later updates compare against.
                            task = ds.getTaskById(_ta_id);  // Se queda en la ventana con la tarea recién creada
                            ds.close();
                        }
                        return true;
                    } else {
                        ds.close();
                        Toast.makeText(this, R.string.msg_taskdetail_error_create, Toast.LENGTH_LONG).show();
                        if (closeOnSave)
                            this.finish();
                    }
                }
                else {
                    Toast.makeText(this, R.string.msg_taskdetail_error_device_rw, Toast.LENGTH_LONG).show();
                    if (closeOnSave)
                        this.finish();
                }
            } else {
                Toast.makeText(this, R.string.msg_taskdetail_folder_exists, Toast.LENGTH_LONG).show();
                if (closeOnSave)
                    this.finish();
            }
        } else {
            if (closeOnSave)    // Cancelar nueva tarea
            {
                AutoCompleteTextView empresa = findViewById(R.id.txtTaskDetailEnterprise);
                EditText notas = findViewById(R.id.txtTaskDetailNotes);
                // With company or notes typed, leaving needs a second cancel within 2000 ms and
                // the first one only warns; with both empty the window closes at once.
                if ((empresa.getText().toString().length() > 0) || (notas.getText().toString().length() > 0)) {
                    if (doubleBackToExitPressedOnce) {
                        this.finish();
                    }
                    this.doubleBackToExitPressedOnce = true;
                    new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
                    Toast.makeText(this, R.string.msg_taskdetail_confirm_exit, Toast.LENGTH_LONG).show();
                } else
                    this.finish();
            }
            else {
                // Clearing clickedModule lets the module form row be tapped again once the user
                // has entered a name.
                clickedModule = false;
                Toast.makeText(this, R.string.msg_taskdetail_enter_name, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    // Actualiza el registro en la base de datos
    protected void updateExistingTask(boolean closeOnSave) {
        // Writes edited fields back only when something changed. An empty name blocks everything,
        // closing included, while with closeOnSave the window finishes afterwards even if nothing
        // changed or the update failed.
        EditText edtTxtNombre = findViewById(R.id.txtTaskDetailName);
        AutoCompleteTextView edtTxtEmpresa = findViewById(R.id.txtTaskDetailEnterprise);
        EditText txtTxtNotes = findViewById(R.id.txtTaskDetailNotes);

        if (edtTxtNombre.getText().toString().equals(""))
        {
            Toast.makeText(this, R.string.msg_taskdetail_error_name, Toast.LENGTH_LONG).show();
            edtTxtNombre.requestFocus();
            return;
        }
        boolean hayCambios = false;
        // The change test covers name, company, notes and selectedModule; identical values skip
        // all database and file work.
        if (!edtTxtNombre.getText().toString().equals(task.getNombre()) ||
                !edtTxtEmpresa.getText().toString().equals(task.getEmpresa()) ||
                !txtTxtNotes.getText().toString().equals(task.getNotas()) ||
                selectedModule != task.getModulo())
        {
            hayCambios = true;
        }

        // Si se cambia el nombre de la tarea, se modifica (renombra) su carpeta
        // Si esto falla no se guarda ningún cambio
        if (hayCambios) {
            // A new name means a new folder: the folder is renamed first and the database row
            // changes only after that succeeds, so the stored folder name moves together with the
            // folder.
            if (!edtTxtNombre.getText().toString().equals(task.getNombre())) {
                String nombreTarea = edtTxtNombre.getText().toString();
                nombreTarea = Utils.getSafeFolderName(nombreTarea);
                ArrayList<String> files = new ArrayList<>();
                ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
                File dir = new File (app.getBaseAppFolderPath(), "ergoibvtool" +
                        File.separator + task.getCarpeta());
                // The old folder and its files are collected before the rename so the media store
                // can drop them, and the same files under the new folder are added afterwards.
                // Example: renaming T1 to T2 with one photo scans .../T1, .../T1/img_123.jpg and
                // .../T2/img_123.jpg.
                files.add(dir.getAbsolutePath());
                if (dir.exists() && dir.isDirectory())
                    for (File file : dir.listFiles())
                        files.add(file.getAbsolutePath());
                File targetDir = new File (app.getBaseAppFolderPath(), "ergoibvtool" +
                        File.separator + nombreTarea);
                // renameTo returns false on failure; nothing is then saved and a toast reports the
                // folder error.
                boolean renamed = dir.renameTo(targetDir);
                if (renamed) {
                    if (targetDir.exists() && targetDir.isDirectory())
                        for (File file : targetDir.listFiles())
                            files.add(file.getAbsolutePath());
                    updateScanFiles(files);

                    task.setNombre(edtTxtNombre.getText().toString());
                    task.setCarpeta(nombreTarea);

                    task.setEmpresa(edtTxtEmpresa.getText().toString());
                    task.setNotas(txtTxtNotes.getText().toString());
                    task.setModulo(selectedModule);
                    ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
                    ds.openW();
                    // updateTask returning 0 means no row was changed; only a non-zero count
                    // rewrites the XML and sets result 2.
                    if (ds.updateTask(task) == 0)
                        Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
                    else {
                        // overwrite true keeps any module data already in datostarea.xml while
                        // refreshing the task header with the new values.
                        saveXmlBaseData(task, true);
                        Intent intent = new Intent();
                        setResult(2, intent);
                    }
                    ds.close();
                } else {
                    Toast.makeText(this, R.string.msg_taskdetail_error_folder_change, Toast.LENGTH_LONG).show();
                }
            } else {    // Sin cambio de nombre: se actualizan empresa, notas y módulo
                task.setEmpresa(edtTxtEmpresa.getText().toString());
                task.setNotas(txtTxtNotes.getText().toString());
                task.setModulo(selectedModule);
                ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
                ds.openW();
                if (ds.updateTask(task) == 0)
                    Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
                else {
                    saveXmlBaseData(task, true);
                    Intent intent = new Intent();
                    setResult(2, intent);
                }
                ds.close();
            }
        }
        if (closeOnSave)
            this.finish();
    }

    // Crea datostarea.xml con los datos básicos de la tarea
    // overwrite=false, crea el registro sólo con los datos básicos
    // overwrite=true, conserva los datos del módulo ya existentes en el fichero
    private void saveXmlBaseData(ErgoIBVTarea task, boolean overwrite)
    {
        // With overwrite true and module data present, the header is rebuilt as text and
        // everything from the first "<modulo" onward is kept as it was; otherwise the whole file
        // is regenerated by the serializer, ending in an empty modulo element for the task's
        // module id. All exceptions are swallowed, so failures are not reported.
        try {
            File file;
            ErgoIBVApplication app;

            app = (ErgoIBVApplication) getApplication();
            file = new File(app.getBaseAppFolderPath(), "ergoibvtool" +
                    File.separator + task.getCarpeta() + File.separator + "datostarea.xml");

            XmlSerializer serializer;

            if (overwrite)
            {
                if (file.exists()) // Check string for embedded elements to avoid multiple tags
                {
                    String data = Utils.getStringFromFile(file.getPath());
                    String moduleFound = "";
                    // The checks only decide whether any module data exists; the name found is
                    // used only as non-empty. "<mmc-transporte" also matches "<mmc-transporteISO",
                    // and the older "<mmc-levantamiento" tag counts as module data too.
                    if (data.contains("<materV2"))
                        moduleFound = "materV2";
                    if (moduleFound.equals("") && data.contains("<mmc-multipleV2"))
                        moduleFound = "mmc-multipleV2";
                    if (moduleFound.equals("") && data.contains("<mmc-arrastre"))
                        moduleFound = "mmc-arrastre";
                    if (moduleFound.equals("") && data.contains("<mmc-empuje"))
                        moduleFound = "mmc-empuje";
                    if (moduleFound.equals("") && data.contains("<mmc-lesionados"))
                        moduleFound = "mmc-lesionados";
                    if (moduleFound.equals("") && data.contains("<mmc-transporte"))
                        moduleFound = "mmc-transporte";
                    if (moduleFound.equals("") && (data.contains("<mmc-levantamientoV2") || data.contains("<mmc-levantamiento")))
                        moduleFound = "mmc-levantamientoV2";
                    if (moduleFound.equals("") && data.contains("<mmc-sliV2"))
                        moduleFound = "mmc-sliV2";
                    if (moduleFound.equals("") && data.contains("<mmc-vliV2"))
                        moduleFound = "mmc-vliV2";
                    if (moduleFound.equals("") && data.contains("<oficina"))
                        moduleFound = "oficina";
                    if (moduleFound.equals("") && data.contains("<posturas"))
                        moduleFound = "posturas";
                    if (moduleFound.equals("") && data.contains("<psico"))
                        moduleFound = "psico";
                    if (moduleFound.equals("") && data.contains("<repetitivas"))
                        moduleFound = "repetitivas";
                    if (moduleFound.equals("") && data.contains("<ergocheck"))
                        moduleFound = "ergocheck";
                    if (moduleFound.equals("") && data.contains("<mas50V2"))
                        moduleFound = "mas50V2";
                    if (moduleFound.equals("") && data.contains("<fuerzas"))
                        moduleFound = "fuerzas";
                    if (!moduleFound.equals("")) {
                        // The package version code and name are written into the header on every
                        // save, so the file records the app version that last wrote it.
                        PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                        String moduleData = data.substring(data.indexOf("<modulo"));    // Datos previos del módulo
                        // This hand-built header matches the serializer's element layout below,
                        // without indentation; the kept tail runs to the end of the old file and
                        // so supplies the closing root tag.
                        data = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<ergoibvtool>\n<versionCode value='" + pInfo.versionCode + "' />";
                        data += "<versionName value='" + pInfo.versionName + "' />";
                        data += "<tarea>\n";
                        data += "<nombre value='text'>";
                        data += "<![CDATA[" + task.getNombre() + "]]>";
                        data += "</nombre>\n";
                        data += "<empresa value='text'>";
                        data += "<![CDATA[" + task.getEmpresa() + "]]>";
                        data += "</empresa>\n";
                        data += "<observaciones value='text'>";
                        data += "<![CDATA[" + task.getNotas() + "]]>";
                        data += "</observaciones>\n";
                        data += "<fecha value='" + task.getFecha() + "' />";
                        data += "<iso value='" + task.iso() + "' />";
                        data += "</tarea>\n";
                        data += moduleData;
                        // Deleting first makes the append-mode stream write into an empty file.
                        if (file.exists())
                            file.delete();
                        FileOutputStream fos = new FileOutputStream(file, true);
                        fos.write(data.getBytes());
                        fos.close();
                        ArrayList<String> files = new ArrayList<>();
                        files.add(file.getPath());
                        updateScanFiles(files);
                        return;
                    }
                }
            }
            // Sin datos de módulo: se crea el fichero de nuevo

            if (file.exists())
                file.delete();
            // The file was deleted just before, so the append-mode stream starts a fresh file.
            FileOutputStream fos = new FileOutputStream(file, true);
            serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            // Requests indented output through the standard XmlPull feature URI, giving one
            // element per line.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // startDocument with standalone true writes the same declaration that the hand-built
            // header uses.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "ergoibvtool");

            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            serializer.startTag("", "versionCode");
            serializer.attribute("", "value", String.valueOf(pInfo.versionCode));
            serializer.endTag("", "versionCode");
            serializer.startTag("", "versionName");
            serializer.attribute("", "value", String.valueOf(pInfo.versionName));
            serializer.endTag("", "versionName");
            serializer.startTag("", "tarea");
            serializer.startTag("", "nombre");
            serializer.attribute("", "value", "text");
            serializer.cdsect(task.getNombre());
            serializer.endTag("", "nombre");
            serializer.startTag("", "empresa");
            serializer.attribute("", "value", "text");
            serializer.cdsect(task.getEmpresa());
            serializer.endTag("", "empresa");
            serializer.startTag("", "observaciones");
            serializer.attribute("", "value", "text");
            serializer.cdsect(task.getNotas());
            serializer.endTag("", "observaciones");
            serializer.startTag("", "fecha");
            serializer.attribute("", "value", String.valueOf(task.getFecha()));
            serializer.endTag("", "fecha");
            serializer.startTag("", "iso");
            serializer.attribute("", "value", String.valueOf(task.iso()));
            serializer.endTag("", "iso");

            serializer.endTag("", "tarea");

            // Maps the stored module id to the same tag names hasModuleData searches for, written
            // as <modulo id='...'/>. Id 12 maps to psico and 23 to mas50V2, the two ids handled
            // specially in the spinner listener; any id without a case, such as -1, writes no
            // modulo element.
            switch (task.getModulo()) {
                case 0:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-levantamientoV2");
                    serializer.endTag("", "modulo");
                    break;
                case 1:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-empuje");
                    serializer.endTag("", "modulo");
                    break;
                case 2:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-arrastre");
                    serializer.endTag("", "modulo");
                    break;
                case 3:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-multipleV2");
                    serializer.endTag("", "modulo");
                    break;
                case 4:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-vliV2");
                    serializer.endTag("", "modulo");
                    break;
                case 5:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-sliV2");
                    serializer.endTag("", "modulo");
                    break;
                case 6:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-lesionados");
                    serializer.endTag("", "modulo");
                    break;
                case 7:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "repetitivas");
                    serializer.endTag("", "modulo");
                    break;
                case 8:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "posturas");
                    serializer.endTag("", "modulo");
                    break;

                case 9:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "fuerzas");
                    serializer.endTag("", "modulo");
                    break;

                case 10:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "oficina");
                    serializer.endTag("", "modulo");
                    break;

                case 11:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "materV2");
                    serializer.endTag("", "modulo");
                    break;

                case 12:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "psico");
                    serializer.endTag("", "modulo");
                    break;

                case 14:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-transporte");
                    serializer.endTag("", "modulo");
                    break;

                case 15:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "ergocheck");
                    serializer.endTag("", "modulo");
                    break;

                case 23:
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mas50V2");
                    serializer.endTag("", "modulo");
                    break;
            }

            // endDocument closes the open root tag, then flush pushes the bytes out before the
            // stream is closed.
            serializer.endDocument();
            serializer.flush();
            fos.close();

            ArrayList<String> files = new ArrayList<>();
            files.add(file.getPath());
            updateScanFiles(files);
        }
        catch (Exception e) { }
    }

    /**
     * Replaced on each load in onPostExecute by the list built in the background. It is read by
     * the grid adapter and the click handlers by position.
     */
    private List<ErgoIBVMultimediaFile> files;

    /**
     * Grid adapter that reads the activity's files list by position; a new adapter is made on each
     * load, so it always reads the list onPostExecute has just assigned.
     */
    private final class FileThumbnailAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public FileThumbnailAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // files is null before the first load, but the adapter is only attached in
            // onPostExecute after files is assigned.
            return files.size();
        }

        public ErgoIBVMultimediaFile getItem(int i) {
            return files.get(i);
        }

        public long getItemId(int i) {
            // Item ids are not used; clicks and deletes work by position.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Child views are cached in tags keyed by their own ids on first inflate, so recycled
            // cells skip findViewById.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.grid_item, parent, false);
                view.setTag(R.id.picture, view.findViewById(R.id.picture));
                view.setTag(R.id.text, view.findViewById(R.id.text));
                view.setTag(R.id.playvideo, view.findViewById(R.id.playvideo));
            } else {
                view = convertView;
            }

            ImageView picture = (ImageView) view.getTag(R.id.picture);
            TextView name = (TextView) view.getTag(R.id.text);
            ImageView video = (ImageView) view.getTag(R.id.playvideo);

            ErgoIBVMultimediaFile item = getItem(position);

            picture.setImageBitmap(item.getThumbnail());
            // The caption shows the file size formatted by Utils.humanReadableByteCount with its
            // flag false, not the file name.
            name.setText(Utils.humanReadableByteCount(item.getSize(), false));
            // Type codes: 0 photo, 1 video, 2 audio, 3 drawing, 4 notes. The click handler
            // switches on the same values.
            // Icono para indicar que se trata de un vídeo; a recycled cell hides it again otherwise
            video.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);
            return view;
        }
    }

    /**
     * Lists the task folder off the UI thread and builds a thumbnail for each recognised file.
     * onPreExecute and onPostExecute run on the UI thread and do the view lookups and the swap of
     * files, while doInBackground only touches directory, loaded and THUMBSIZE. onStart starts an
     * instance, and so does each confirmed delete.
     */
    public class loadTaskFilesAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Edge in pixels for photo and drawing thumbnails; 128 stays for densities not listed in
         * onPreExecute.
         */
        private int THUMBSIZE = 128;    // Tamaño inicial para thumbnails
        private ProgressBar progressBar;
        private ExpandableGridView gridView;
        private File directory;
        /**
         * Filled in the background and assigned to files only in onPostExecute, so the grid never
         * reads a half-built list.
         */
        private List<ErgoIBVMultimediaFile> loaded;

        @Override
        protected void onPreExecute() {
            progressBar = findViewById(R.id.progressBar);
            // Spinner
            progressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.MULTIPLY);
            gridView = findViewById(R.id.gridViewFiles);
            progressBar.setVisibility(View.VISIBLE);

            // Cambio tamaño thumbnail en función de la resolución
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Thumbnail size by screen density: 120 dpi gives 64, 160 gives 128, 240 and 320 give
            // 256, 480 and 640 give 512; any other value, such as 400 dpi, keeps 128.
            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW)    // 120
                THUMBSIZE = 64;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)  // 160
                THUMBSIZE = 128;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH)    // 240
                THUMBSIZE = 256;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)   // 320
                THUMBSIZE = 256;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)  // 480
                THUMBSIZE = 512;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) // 640
                THUMBSIZE =  512;

            // Cargo lista de ficheros existentes
            loaded = new ArrayList<>();
            ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
            // task is non-null here because the load is only started for ta_id >= 0.
            directory = new File (app.getBaseAppFolderPath(), "ergoibvtool" +
                    File.separator + task.getCarpeta());
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // listFiles returns entries in no guaranteed order, so the grid order follows the
            // filesystem.
            if (directory.exists() && directory.isDirectory()) {
                for (File file : directory.listFiles()) {
                    if (!file.isDirectory()) {
                        String fileName = file.getPath().substring(file.getPath().lastIndexOf(File.separator) + 1);
                        ErgoIBVMultimediaFile item = new ErgoIBVMultimediaFile(fileName, file.getPath());
                        // The first three characters decide type and thumbnail; they match the
                        // capture prefixes img, vid, aud and cro, plus "txt" from txtnotes.txt.
                        // Example: "vid_123.mp4" gives "vid", type 1; datostarea.xml gives "dat"
                        // and falls to default.
                        String nameHeader = fileName.substring(0, 3);
                        switch (nameHeader) {
                            case "txt":
                                item.setThumbnail(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.icocontnotas));
                                item.setType(4);
                                break;
                            case "cro":
                                item.setType(3);
                                // decodeFile loads the full image, then extractThumbnail
                                // center-crops it to a THUMBSIZE square; an undecodable file gives
                                // null and no thumbnail is set.
                                Bitmap origPic = BitmapFactory.decodeFile(file.getAbsolutePath());
                                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(origPic, THUMBSIZE, THUMBSIZE);
                                if (thumbnail != null)
                                    item.setThumbnail(thumbnail);
                                break;
                            case "aud":
                                item.setThumbnail(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.icocontaudio));
                                item.setType(2);
                                break;
                            case "img":
                                item.setType(0);
                                origPic = BitmapFactory.decodeFile(file.getAbsolutePath());
                                thumbnail = ThumbnailUtils.extractThumbnail(origPic, THUMBSIZE, THUMBSIZE);
                                if (thumbnail != null)
                                    item.setThumbnail(thumbnail);
                                break;
                            case "vid":
                                item.setType(1);
                                // MICRO_KIND is the small square frame and MINI_KIND the larger
                                // one; THUMBSIZE 64 or 128 gets the small kind.
                                if (THUMBSIZE <= 128)
                                    thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                                else
                                    thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                if (thumbnail != null)
                                    item.setThumbnail(thumbnail);
                                break;
                            default:
                                // continue skips setSize and add, so files with other prefixes
                                // never reach the grid.
                                continue;   // Fichero no multimedia (p. ej. el xml de datos)
                        }
                        item.setSize(file.length());
                        loaded.add(item);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The list is swapped here on the UI thread, before the new adapter is attached.
            files = loaded;
            gridView.setVisibility(View.VISIBLE);
            gridView.setExpanded(true);

            FileThumbnailAdapter adapter = new FileThumbnailAdapter(TaskDetail.this);
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged(); // Renueva lista en view

            int selectionMode = ListView.CHOICE_MODE_SINGLE;
            gridView.setChoiceMode(selectionMode);

            // Selección del ítem actual
            gridView.setOnItemClickListener((parent, view, position, id) -> {
                // A tap while the delete action mode is open only closes the mode.
                if (mActionMode != null) // Por si está activado el modo borrar
                    mActionMode.finish();
                else {
                    String path = files.get(position).getAbsolutePath();
                    File file = new File(path);
                    switch (files.get(position).getType()) {
                        // Photos, videos and audio open in an external viewer through a content
                        // URI with a read grant; the MIME type is guessed from the extension, e.g.
                        // "jpg" gives image/jpeg. A missing file is ignored, and a missing viewer
                        // app shows a toast.
                        case 0: // IMG
                            Intent viewIntentImg = new Intent();
                            viewIntentImg.setAction(android.content.Intent.ACTION_VIEW);
                            if (file.exists()) {
                                fileUri = FileProvider.getUriForFile(TaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);
                                String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                viewIntentImg.setDataAndType(fileUri, mimetype);
                                viewIntentImg.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    startActivity(viewIntentImg);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(TaskDetail.this, R.string.msg_image_app_needed,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case 1: // VID
                            Intent viewIntentVid = new Intent();
                            viewIntentVid.setAction(android.content.Intent.ACTION_VIEW);
                            if (file.exists()) {
                                fileUri = FileProvider.getUriForFile(TaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);
                                String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                viewIntentVid.setDataAndType(fileUri, mimetype);
                                viewIntentVid.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    startActivity(viewIntentVid);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(TaskDetail.this, R.string.msg_video_app_needed,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case 2: // AUDIO
                            Intent viewIntentAudio = new Intent();
                            viewIntentAudio.setAction(android.content.Intent.ACTION_VIEW);
                            if (file.exists()) {
                                fileUri = FileProvider.getUriForFile(TaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);
                                String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                viewIntentAudio.setDataAndType(fileUri, mimetype);
                                viewIntentAudio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    startActivity(viewIntentAudio);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(TaskDetail.this, R.string.msg_audio_app_needed,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        // Drawings reopen in DrawEditor on the same path; fileUri is set so that a
                        // RESULT_OK rescans the edited file.
                        case 3: // CROQUIS
                            fileUri = FileProvider.getUriForFile(TaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);
                            Intent resumeDrawIntent = new Intent(TaskDetail.this, DrawEditor.class);
                            resumeDrawIntent.putExtra("draw_file", file.getAbsolutePath());
                            startActivityForResult(resumeDrawIntent, REQUEST_DRAW_CAPTURE);
                            break;
                        // Notes reopen in NoteEditor at the stored path.
                        case 4: // NOTAS
                            Intent resumeNoteIntent = new Intent(TaskDetail.this, NoteEditor.class);
                            resumeNoteIntent.putExtra("notes_file", files.get(position).getAbsolutePath());
                            startActivityForResult(resumeNoteIntent, REQUEST_NOTE_CAPTURE);
                            break;
                    }
                }
            });

            // A long press starts a contextual action mode for deleting that file; only one mode
            // runs at a time, so a long press while one is open returns false and is not consumed.
            gridView.setOnItemLongClickListener((parent, view, position, id) -> {
                // The item's root is a FrameLayout whose fourth child (index 3) is the overlay
                // that marks the chosen item; the cast and index depend on the grid_item layout.
                FrameLayout f = (FrameLayout) view;
                // Capa superpuesta que marca el ítem seleccionado
                final View overlay = f.getChildAt(3);

                if (mActionMode != null) {
                    return false;
                }

                mActionModeCallback = new ActionMode.Callback() {
                    // Called when the action mode is created; startActionMode() was called
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_delete, menu);
                        overlay.setVisibility(View.VISIBLE);
                        return true;
                    }

                    // Called each time the action mode is shown. Always called after onCreateActionMode,
                    // but may be called multiple times if the mode is invalidated.
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false; // Return false if nothing is done
                    }

                    // Called when the user selects a contextual menu item
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.option_main_cab_delete) {
                            // The position comes from the mode's tag, stored when the mode
                            // started, since this callback runs later than the long press.
                            final int pos = (int) mode.getTag();
                            AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetail.this);
                            builder.setMessage(getResources().getString(R.string.dialog_deletefile));
                            builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                                    (dialog, which) -> {
                                        // The OK action runs after mode.finish() below, so it uses
                                        // the captured pos against the files list as it is at that
                                        // time.
                                        File file = new File(files.get(pos).getAbsolutePath());
                                        if (file.delete()) {
                                            ArrayList<String> arrayList = new ArrayList<>();
                                            arrayList.add(files.get(pos).getAbsolutePath());
                                            // The deleted path is scanned so the media store drops
                                            // it, then a fresh load rebuilds the grid and the
                                            // disk-space label.
                                            updateScanFiles(arrayList);
                                            // Recarga de la lista de ficheros
                                            new loadTaskFilesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                                        } else
                                            Toast.makeText(TaskDetail.this,
                                                    getResources().getString(R.string.msg_error_delete_file) + " " + files.get(pos).getPath(), Toast.LENGTH_LONG).show();
                                    });
                            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), (dialog, which)
                                    -> dialog.dismiss());
                            builder.show();
                            // The mode closes as soon as the dialog shows; the dialog alone
                            // decides whether the file is deleted.
                            mode.finish();
                            return true;
                        }
                        return false;
                    }

                    // Called when the user exits the action mode
                    @Override
                    public void  onDestroyActionMode(ActionMode mode) {
                        // Clearing mActionMode re-enables long presses and lets taps open files
                        // again.
                        overlay.setVisibility(View.GONE);
                        mActionMode = null;
                    }
                };

                mActionMode = view.startActionMode(mActionModeCallback);
                // The position is stored on the mode so onActionItemClicked can find which file to
                // delete.
                mActionMode.setTag(position);

                view.setSelected(true);
                return true;

            });
            // The disk-space label is refreshed after each load, and a load follows every return
            // to the window and every delete.
            ErgoIBVApplication app = (ErgoIBVApplication) getApplication();
            TextView lbDiskSpace = findViewById(R.id.lbTaskDetailDiskSpace);
            lbDiskSpace.setText(getResources().getString(R.string.lbDiskSpace) + " " +
                    Utils.getAvailableStorage(app.getBaseAppFolderPath()));
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Non-null while the delete action mode is open; the item click and long-click handlers both
     * check it.
     */
    private ActionMode mActionMode;
    /**
     * Recreated on each long press so it captures that item's overlay view.
     */
    private ActionMode.Callback mActionModeCallback;

}

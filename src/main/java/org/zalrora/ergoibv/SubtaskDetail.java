/*
 * Shows one subtask of a task and lets the user edit it: its name, optional notes, a link to a
 * module form, and a grid of the media files kept in the subtask's folder. onCreate reads the task
 * and subtask ids from the intent, loads both records and picks the form activity for the module.
 * onStart runs loadTaskFilesAsyncTask, which scans the folder on a worker thread; it then hands
 * the list to FileThumbnailAdapter through the shared files field. Each capture button first saves
 * a new subtask while st_id is -1, then builds a timestamped file under base/ergoibvtool/<task
 * folder>/<subtask folder>, keeps its content URI in fileUri and starts a capture app or editor.
 * onActivityResult turns fileUri back into a path so it can rename, delete or media-scan the file.
 * Saving writes the subtask row and then an XML fragment holding the name, the notes and the
 * module.
 */
package org.zalrora.ergoibv;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * st_id stays -1 while the subtask is unsaved. Every capture handler and the module form link
 * check for that and call saveNewSubtask(false) first, which on success sets st_id and reloads
 * subtarea so the folder name can be read.
 */
public class SubtaskDetail extends AppCompatActivity {

    /**
     * Reads the outer files field on every call, so its count and items follow whichever list
     * files points to at that moment; onPostExecute assigns files before it builds this adapter.
     */
    private final class FileThumbnailAdapter
            extends BaseAdapter {
        public FileThumbnailAdapter(final Context context) {
            super();
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public ErgoIBVMultimediaFile getItem(final int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0; the click and long-click listeners work from the position
            // and never from this id.
            return 0;
        }

        @Override
        public View getView(final int position,
                            final View convertView,
                            final ViewGroup parent) {
            View view = convertView;

            // The child views are looked up once, when the cell is inflated, and stored as tags
            // keyed by their own ids, so a recycled cell skips findViewById.
            if (view == null) {
                view = this.mInflater.inflate(R.layout.grid_item, parent, false);
                view.setTag(R.id.picture, view.findViewById(R.id.picture));
                view.setTag(R.id.text, view.findViewById(R.id.text));
                view.setTag(R.id.playvideo, view.findViewById(R.id.playvideo));
            }
            final ImageView picture = (ImageView) view.getTag(R.id.picture);
            final TextView info = (TextView) view.getTag(R.id.text);
            final ImageView btn = (ImageView) view.getTag(R.id.playvideo);

            // Bind the item data to the cached views.
            final ErgoIBVMultimediaFile item = this.getItem(position);
            picture.setImageBitmap(item.getThumbnail());
            info.setText(Utils.humanReadableByteCount(item.getSize(), false));
            // A recycled cell hides the play icon again for anything but a video.
            btn.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);

            return view;
        }

        private final LayoutInflater mInflater;
    }

    /**
     * The Integer parameters and result are not used. onPreExecute runs on the UI thread and sets
     * up the views, the thumbnail size, a fresh list and the folder. doInBackground fills that
     * list, and onPostExecute publishes it to the grid and wires the listeners. A new instance is
     * started from onStart and after each deletion.
     */
    public class loadTaskFilesAsyncTask
            extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
            this.progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

            this.gridView = (ExpandableGridView) findViewById(R.id.gridViewSubTaskFiles);

            this.progressBar.setVisibility(View.VISIBLE);

            // The thumbnail edge comes from an exact match on the density bucket; for example
            // DENSITY_XXHIGH (480) gives 512. Any density not listed, such as DENSITY_TV, keeps
            // the field's default of 128.
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
                this.THUMBSIZE = 64;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                this.THUMBSIZE = 128;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                this.THUMBSIZE = 256;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                this.THUMBSIZE = 256;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                this.THUMBSIZE = 512;
            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                this.THUMBSIZE = 512;
            }

            // A new list is made here and filled in doInBackground; onPostExecute hands it to the
            // grid, which keeps reading the previous list until then.
            this.loaded = new ArrayList<>();

            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
            // The same folder path the capture handlers build. It needs subtarea to be set, which
            // holds because onStart starts this task only once st_id is at least 0, by which point
            // onCreate or saveNewSubtask has loaded subtarea.
            this.directory = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator+ tarea.getCarpeta() + File.separator + subtarea.getCarpeta());
        }

        /**
         * Runs on a worker thread and only adds to this.loaded; it never touches the shared files
         * field, which the UI may be reading at the same time.
         */
        protected Integer doInBackground(Integer... params) {
            // A missing folder leaves the list empty, and the grid then shows nothing.
            if (!this.directory.exists() || !this.directory.isDirectory()) return null;
            // Folders inside the subtask folder are skipped; only plain files become grid items.
            for (File file : this.directory.listFiles()) {
                if (file.isDirectory()) continue;

                // Keeps the text after the last separator; for example
                // ".../ergoibvtool/T/S/img_123.jpg" gives "img_123.jpg".
                String filename = file.getPath().substring(file.getPath().lastIndexOf(File.separator) + 1);
                ErgoIBVMultimediaFile item = new ErgoIBVMultimediaFile(filename, file.getPath());
                // The first three characters of the name choose the type: img 0, vid 1, aud 2, cro
                // 3, txt 4. These are the prefixes the capture handlers write. Any other prefix
                // reaches continue, so the file gets no size and is not listed.
                switch (filename.substring(0, 3)) {
                    case "img": // Imagen
                        item.setType(0);
                        // The whole image is decoded and then cropped from the centre to a
                        // THUMBSIZE square. If decoding fails, the null check leaves the item
                        // without a thumbnail.
                        Bitmap imageThumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
                        imageThumbnail = ThumbnailUtils.extractThumbnail(imageThumbnail, THUMBSIZE, THUMBSIZE);
                        if (imageThumbnail != null) item.setThumbnail(imageThumbnail);
                        break;
                    case "vid": // Video
                        item.setType(1);
                        Bitmap videoThumbnail;
                        // Densities that got a thumbnail size of 128 or less use the smaller
                        // MICRO_KIND frame; larger sizes use MINI_KIND.
                        if (THUMBSIZE <= 128)
                            videoThumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                        else videoThumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        if (videoThumbnail != null) item.setThumbnail(videoThumbnail);
                        break;
                    case "aud": // Audio
                        // Audio and notes have no picture to decode, so they get fixed drawable
                        // icons.
                        item.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.icocontaudio));
                        item.setType(2);
                        break;
                    // Drawings are stored as JPEG files, so they are thumbnailed like photos. The
                    // "txt" case below matches the txtnotes.txt file that imgCaptureNotesClick
                    // creates.
                    case "cro": // Crokis
                        item.setType(3);
                        Bitmap crokisThumb = BitmapFactory.decodeFile(file.getAbsolutePath());
                        crokisThumb = ThumbnailUtils.extractThumbnail(crokisThumb, THUMBSIZE, THUMBSIZE);
                        if (crokisThumb != null) item.setThumbnail(crokisThumb);
                        break;
                    case "txt": // Notes
                        item.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.icocontnotas));
                        item.setType(4);
                        break;
                    default:
                        continue;
                }
                // Only accepted files reach this point, so every listed item has its size set for
                // the grid label.
                item.setSize(file.length());
                this.loaded.add(item);
            }

            return null;
        }

        protected void onPostExecute(Integer result) {
            // The list is swapped in here, on the UI thread, so the adapter and both listeners
            // only ever see a fully built list.
            files = this.loaded;
            this.gridView.setVisibility(View.VISIBLE);
            this.gridView.setExpanded(true);

            // A new adapter is made for each load; it reads the files field that was just
            // replaced.
            final FileThumbnailAdapter adapterThumb = new FileThumbnailAdapter(SubtaskDetail.this);
            this.gridView.setAdapter(adapterThumb);
            adapterThumb.notifyDataSetChanged();

            this.gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            // While the delete action mode is open, a tap only closes it. Otherwise the item's
            // type decides: images, videos and audio open in an outside viewer through a content
            // URI with read permission granted; drawings and notes open the app's editors for a
            // result.
            this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    if (mActionMode != null) {
                        mActionMode.finish();
                        return;
                    }

                    final File file = new File(files.get(position).getAbsolutePath());
                    Intent intent;

                    switch (files.get(position).getType()) {
                        case 0: // Imagen
                            intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // If the file has gone since the scan, the tap does nothing.
                            if (file.exists()) {
                                fileUri = FileProvider.getUriForFile(SubtaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);
                                // The MIME type is looked up from the URI's extension; for example
                                // ".jpg" gives "image/jpeg". An extension MimeTypeMap does not
                                // know gives a null type.
                                final String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                intent.setDataAndType(fileUri, mimeType);

                                try {
                                    startActivity(intent);
                                } catch (final ActivityNotFoundException e) {
                                    Toast.makeText(SubtaskDetail.this, R.string.msg_image_app_needed, Toast.LENGTH_LONG).show();
                                }
                            }

                            break;
                        case 1: // Video
                            intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            if (file.exists()) {
                                fileUri = FileProvider.getUriForFile(SubtaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);
                                final String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                intent.setDataAndType(fileUri, mimeType);

                                try {
                                    startActivity(intent);
                                } catch (final ActivityNotFoundException e) {
                                    Toast.makeText(SubtaskDetail.this, R.string.msg_video_app_needed, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case 2: // Audio
                            intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            if (file.exists()) {
                                final Uri uri = FileProvider.getUriForFile(SubtaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);

                                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));

                                intent.setDataAndType(uri, mimeType);

                                try {
                                    startActivity(intent);
                                } catch (final ActivityNotFoundException e) {
                                    Toast.makeText(SubtaskDetail.this, R.string.msg_audio_app_needed, Toast.LENGTH_LONG).show();
                                }
                            }

                            break;
                        case 3: // Crokis
                            // fileUri is pointed at the existing drawing, so when DrawEditor
                            // returns OK the REQUEST_CAPTURE_DRAW branch of onActivityResult
                            // rescans this same file.
                            fileUri = FileProvider.getUriForFile(SubtaskDetail.this, "org.zalrora.ergoibv.fileprovider", file);
                            intent = new Intent(SubtaskDetail.this, DrawEditor.class);
                            intent.putExtra("draw_file", file.getAbsolutePath());
                            startActivityForResult(intent, REQUEST_CAPTURE_DRAW);
                            break;
                        case 4: // Notes
                            // The editor gets the path of the existing notes file; fileUri is not
                            // changed here.
                            intent = new Intent(SubtaskDetail.this, NoteEditor.class);
                            intent.putExtra("notes_file", files.get(position).getAbsolutePath());
                            startActivityForResult(intent, REQUEST_CAPTURE_NOTE);
                            break;
                    }
                }
            });
            // Starts the delete action mode for the pressed cell. If a mode is already open it
            // returns false, so the press is not consumed. The cell's position is kept as the
            // mode's tag for the delete handler.
            this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
                    final FrameLayout lay = (FrameLayout) view;
                    // The overlay is the fourth child of the cell's root FrameLayout;
                    // onCreateActionMode shows it and onDestroyActionMode hides it, marking which
                    // cell the delete applies to.
                    final View overlay = lay.getChildAt(3);
                    if (mActionMode != null) {
                    return false;
                    }

                    // Start the CAB using the ActionMode.Callback defined below
                    mActionModeCallback = new ActionMode.Callback() {
                        // Called when the action mode is created; startActionMode() was called
                        @Override
                        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                            // Inflate a menu resource providing context menu items
                            final MenuInflater inflater = mode.getMenuInflater();
                            inflater.inflate(R.menu.menu_delete, menu);
                            overlay.setVisibility(View.VISIBLE);
                            return true;
                        }

                        // Called when the user selects a contextual menu item
                        @Override
                        public boolean onActionItemClicked(final ActionMode mode,
                                                           final MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.option_main_cab_delete:
                                    // The tag was set to the cell position straight after
                                    // startActionMode, before any menu item can be picked.
                                    final int pos = (Integer) mode.getTag();
                                    // We display a dialog asking you for confirmation.
                                    AlertDialog.Builder myBuild = new AlertDialog.Builder(SubtaskDetail.this);
                                    myBuild.setMessage(getResources().getString(R.string.dialog_deletefile));
                                    myBuild.setPositiveButton(getResources().getString(R.string.dialog_ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    // If confirmed, delete the file, rescan it and reload the grid.
                                                    final File todelete = new File(files.get(pos).getAbsolutePath());
                                                    if (todelete.delete()) {
                                                        final List<String> toscan = new ArrayList<String>();
                                                        toscan.add(files.get(pos).getAbsolutePath());
                                                        updateScanFiles(toscan);
                                                        // The deleted path is rescanned so the media index
                                                        // drops it, and a fresh load task rebuilds the grid
                                                        // and the free-space label.
                                                        new loadTaskFilesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                                                    } else
                                                        Toast.makeText(SubtaskDetail.this, getResources().getString(R.string.msg_error_delete_file) + " " + files.get(pos).getPath(), Toast.LENGTH_LONG).show();


                                                }
                                            });
                                    myBuild.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    myBuild.show();
                                    // The action mode closes as soon as the dialog is shown, while
                                    // the dialog stays up waiting for an answer.
                                    mode.finish(); // Action picked, so close the CAB
                                    return true;
                                default:
                                    return false;
                            }
                        }

                        // Called when the user exits the action mode
                        @Override
                        public void onDestroyActionMode(final ActionMode mode) {
                            overlay.setVisibility(View.GONE);
                            // Clearing the field lets the next tap open items again and lets the
                            // next long press start a new mode.
                            mActionMode = null;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            // Returning false reports that the menu was not changed after
                            // onCreateActionMode built it.
                            return false;
                        }
                    };
                    // startActionMode calls onCreateActionMode on the callback, which inflates the
                    // delete menu and shows the overlay.
                    mActionMode = view.startActionMode(mActionModeCallback);
                    mActionMode.setTag(position);
                    view.setSelected(true);

                    return true;
                }
            });
            // The free-space label is refreshed after each load, since a deletion changes the
            // space available.
            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
            ((TextView) findViewById(R.id.lbSubtaskDetailDiskSpace)).setText(getResources().getString(R.string.lbDiskSpace) + " " + Utils.getAvailableStorage(appState.getBaseAppFolderPath()));

            // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
            this.progressBar.setVisibility(View.INVISIBLE);
        }

        private ProgressBar progressBar;
        private ExpandableGridView gridView;
        /**
         * Used as-is when the screen density matches none of the buckets in onPreExecute.
         */
        private int THUMBSIZE = 128;
        private File directory;
        private List<ErgoIBVMultimediaFile> loaded;
    }

    /**
     * Request codes keep the results apart in onActivityResult. The audio permission request uses
     * TaskDetail.REQUEST_AUDIO_RECORD.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    private static final int REQUEST_CAPTURE_VIDEO = 102;
    private static final int REQUEST_CAPTURE_AUDIO = 101;
    private static final int REQUEST_CAPTURE_DRAW = 104;
    private static final int REQUEST_CAPTURE_NOTE = 105;
    /**
     * REQUEST_WAKE_LOCK is the permission request code for video capture; REQUEST_MODULE_FORM is
     * used when the module form activity is started.
     */
    public static final int REQUEST_WAKE_LOCK = 406;
    public static final int REQUEST_MODULE_FORM = 500;

    /**
     * -1 means the id was not supplied. A missing ta_id closes the activity; st_id of -1 means a
     * new subtask that has not been saved yet.
     */
    private long ta_id;
    private long st_id;
    private ErgoIBVTarea tarea;
    private ErgoIBVSubtarea subtarea;

    /**
     * Set only when video capture starts with the WAKE_LOCK permission granted, and released when
     * that capture returns.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Content URI of the file last handed to a capture app or editor; onActivityResult derives the
     * file's real path from it.
     */
    private Uri fileUri;
    /**
     * The list the grid is currently showing; onPostExecute replaces it whole, and the adapter and
     * listeners index into it by position.
     */
    private List<ErgoIBVMultimediaFile> files;

    /**
     * Not null only while the delete action mode is open; the item click and long-click listeners
     * check it first.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;

    /**
     * Module id taken from the intent, -1 when none was given; it chooses the header icon and name
     * and the form activity, and is stored with a new subtask.
     */
    private int module_id = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtask_detail);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Intent intent = getIntent();
        // A new subtask is opened without st_id, so st_id stays -1 until saveNewSubtask succeeds.
        this.ta_id = intent.getLongExtra("ta_id", -1);
        this.st_id = intent.getLongExtra("st_id", -1);
        module_id = intent.getIntExtra("module_id", -1);
        if (ta_id == -1) {
            finish();
            return;
        }

        // The data source is opened read-only for each lookup and closed straight away; the
        // subtask lookup below opens it again.
        ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
        datasource.openR();
        this.tarea = datasource.getTaskById(ta_id);
        datasource.close();
        if (this.tarea == null) {
            finish();
            return;
        }

        this.txtSubtaskDetailNotes = (EditText) findViewById(R.id.txtSubtaskDetailNotes);
        // Only tasks of module 9 show the notes field. Its visibility later decides whether the
        // notes go into the subtask's XML, in both saveXMLBaseData and updateExistingSubtask.
        if (this.tarea.getModulo() == 9)
            this.txtSubtaskDetailNotes.setVisibility(View.VISIBLE);
        else
            this.txtSubtaskDetailNotes.setVisibility(View.GONE);

        final ImageView icon = (ImageView) findViewById(R.id.subtask_detail_module_icon);
        final TextView name = (TextView) findViewById(R.id.subtask_detail_module_name);
        // The header uses module_id from the intent: modules 0, 1, 2 and 14 get an icon and a
        // name, and any other value, -1 included, hides the whole header layout.
        if (icon != null && name != null) {
            switch (module_id) {
                case 0: // MMC - Levantamiento
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mod_levantamiento));
                    name.setText(R.string.module_ergo_mmc_simple_levantamiento);
                    break;
                case 1: // MMC - Empuje
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mod_empuje));
                    name.setText(R.string.module_ergo_mmc_simple_empuje);
                    break;
                case 2: // MMC - Arrastre
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mod_arrastre));
                    name.setText(R.string.module_ergo_mmc_simple_arrastre);
                    break;
                case 14: // MMC - Transporte new
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mod_transporte));
                    name.setText(R.string.module_ergo_mmc_simple_transporte);
                    break;
                default:
                    ((LinearLayout)findViewById(R.id.subtaskDetailLayoutModule)).setVisibility(View.GONE);
                    break;
            }
        }

        // For an existing subtask the stored name and notes fill the fields; if the row is gone
        // the activity closes.
        if (st_id != -1) {
            datasource.openR();
            this.subtarea = datasource.getSubtaskById(st_id);
            datasource.close();
            if (this.subtarea == null) {
                finish();
                return;
            }

            ((EditText) findViewById(R.id.txtSubtaskDetailName)).setText(this.subtarea.getNombre());
            this.txtSubtaskDetailNotes.setText(this.subtarea.getNotas());
        }

        // Chooses the form activity class by name. Module 14 is fixed; other given ids are looked
        // up in the application's module list; with no module id, a task of module 9 gets the UNE
        // form; otherwise the link is hidden. A given id missing from the list leaves the name
        // empty, so the click reaches Class.forName with an empty name, which throws
        // ClassNotFoundException and is only logged.
        final LinearLayout layModule = (LinearLayout) findViewById(R.id.subtaskDetailLayoutModuleForm);
        if (layModule != null) {
            String activityModule = "";
            if (module_id == 14)
                activityModule = "org.zalrora.ergoibv.ModuleMMCSimpleTransporte";
            else if (module_id != -1) {
                List<ErgoIBVModulo> Modulos = ((ErgoIBVApplication) getApplication()).getModulos();
                for (ErgoIBVModulo modulo : Modulos)
                    if (modulo.getId() == module_id) {
                        activityModule = modulo.getFormulario();
                        break;
                    }
            }
            else if (tarea.getModulo() == 9)
                activityModule = "org.zalrora.ergoibv.ModuleUNEFuerzasSubtask";
            else
                layModule.setVisibility(View.GONE);

            if (layModule.getVisibility() != View.GONE) {
                // An effectively final copy, so the anonymous listener below can capture it.
                String finalActivityModule = activityModule;
                layModule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        boolean isNewID = false;
                        // A new subtask is saved first, without closing, so the form receives a
                        // real st_id. If that save fails, for example because the name is empty,
                        // nothing is opened.
                        if (st_id == -1) if (saveNewSubtask(false)) isNewID = true;
                        if (st_id != -1 || isNewID) {
                            try {
                                final Class classToStart = Class.forName(finalActivityModule);
                                final Intent intent = new Intent(SubtaskDetail.this, classToStart);
                                // Only modules 1 and 2 forward a module_id extra, using
                                // TaskDetail's constants for them.
                                if (module_id == 1) intent.putExtra("module_id", TaskDetail.MODULE_MMC_SIMPLE_EMPUJE);
                                else if (module_id == 2) intent.putExtra("module_id", TaskDetail.MODULE_MMC_SIMPLE_ARRASTRE);
                                intent.putExtra("subtask", true);
                                intent.putExtra("ta_id", ta_id);
                                intent.putExtra("st_id", st_id);
                                startActivityForResult(intent, REQUEST_MODULE_FORM);
                            } catch (final ClassNotFoundException e) {
                                Log.e("ergoibvtool", e.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Each path is reported twice: once through MediaScannerConnection.scanFile, with null MIME
     * types so the scanner works them out from the file, and once through a scan broadcast from
     * scanMedia. It is called after captures, deletions and folder renames.
     */
    private void updateScanFiles(List<String> paths) {
        final String[] files = paths.toArray(new String[paths.size()]);
        // The client callbacks are empty; nothing waits for the scan to finish.
        MediaScannerConnection.scanFile(SubtaskDetail.this, files, null,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    public void onMediaScannerConnected() {
                    }

                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

        for (String path : paths)
            this.scanMedia(this, path);
    }

    public void scanMedia(final Context ctx, final String path) {
        final File file = new File(path);
        final Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        ctx.sendBroadcast(i);
    }

    /**
     * Runs each time the activity comes back to the front, including after a capture app or editor
     * returns, so the grid is reloaded then. The grid stays hidden until onPostExecute shows it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final ExpandableGridView gridThumbs = (ExpandableGridView) findViewById(R.id.gridViewSubTaskFiles);
        gridThumbs.setVisibility(View.INVISIBLE);

        final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
        ((TextView) findViewById(R.id.lbSubtaskDetailDiskSpace)).setText(getResources().getString(R.string.lbDiskSpace) + " " + Utils.getAvailableStorage(appState.getBaseAppFolderPath()));

        // A new subtask has no folder to read yet, so nothing is loaded until it is saved.
        if (this.st_id >= 0)
            new loadTaskFilesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * The photo goes to "img_" + current millis + ".jpg" in the subtask folder; for example
     * img_123.jpg. The "img" prefix is what the loader uses to list it as an image. The camera app
     * writes to the content URI passed as EXTRA_OUTPUT.
     */
    public void imgBtnCapturePictureClick(final View view) {
        boolean isNewID = false;
        if (this.st_id == -1) {
            if (this.saveNewSubtask(false)) isNewID = true;
        }

        if (this.st_id != -1 || isNewID) {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();

            // Reads subtarea's folder, which onCreate or saveNewSubtask(false) has set by the time
            // st_id is valid.
            File image = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "img_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
            fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", image);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, true);
            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        }
    }

    /**
     * Before recording, shows an estimate of how many minutes of video fit in the free space for
     * each quality the device supports, then starts the camera with a wake lock held.
     */
    public void imgBtnCaptureVideoClick(final View view) {
        boolean isNewID = false;
        if (st_id == -1) {
            if (this.saveNewSubtask(false)) isNewID = true;
        }

        if (this.st_id != -1 || isNewID) {
            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
            final long freespace = Utils.getAvailableStorageBytes(appState.getBaseAppFolderPath());
            String msg = getResources().getString(R.string.lbVideoDurationEstimation) + " ";
            String estimations = "";
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P))
                estimations += "\n" + (int) (freespace / ((CamcorderProfile.get(CamcorderProfile.QUALITY_2160P).videoBitRate + CamcorderProfile.get(CamcorderProfile.QUALITY_2160P).audioBitRate) / 8)) / 60 + " min (UHD 4K)";
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
                estimations += "\n" + (int) (freespace / ((CamcorderProfile.get(CamcorderProfile.QUALITY_1080P).videoBitRate + CamcorderProfile.get(CamcorderProfile.QUALITY_1080P).audioBitRate) / 8)) / 60 + " min (Full HD 1080p)";
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
                estimations += "\n" + (int) (freespace / ((CamcorderProfile.get(CamcorderProfile.QUALITY_720P).videoBitRate + CamcorderProfile.get(CamcorderProfile.QUALITY_720P).audioBitRate) / 8)) / 60 + " min (HD 720p)";
            // The toast is shown only if at least one of the three profiles exists.
            if (estimations.length() > 0)
                Toast.makeText(this, msg + estimations, Toast.LENGTH_LONG).show();

            // Without the WAKE_LOCK permission it is requested, and onRequestPermissionsResult
            // starts the capture under REQUEST_WAKE_LOCK.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // If no app can handle video capture, nothing happens and no wake lock is taken.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    File video = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "vid_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
                    fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", video);
                    final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    // The lock is held with no timeout for the whole recording; onActivityResult
                    // releases it.
                    this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ErgoIBV:wakelocktag");
                    this.wakeLock.acquire();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
                }
            } else
                ActivityCompat.requestPermissions(SubtaskDetail.this, new String[]{Manifest.permission.WAKE_LOCK}, REQUEST_WAKE_LOCK);
        }
    }

    /**
     * Records audio in the app's own AudioRecorder activity, into "aud_" + millis + ".mp4". When
     * RECORD_AUDIO must first be requested, onRequestPermissionsResult builds a new timestamped
     * file and replaces fileUri.
     */
    public void imgCaptureAudioClick(final View view) {
        boolean isNewID = false;
        if (st_id == -1) {
            if (this.saveNewSubtask(false)) isNewID = true;
        }

        if (this.st_id != -1 || isNewID) {
            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
            File audio = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "aud_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
            // fileUri is set before the permission check, so onActivityResult can find this file
            // if the recorder starts straight away.
            fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", audio);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                final Intent intent = new Intent(SubtaskDetail.this, AudioRecorder.class);
                intent.putExtra("audio_file", audio.getAbsolutePath());
                startActivityForResult(intent, REQUEST_CAPTURE_AUDIO);
            } else
                ActivityCompat.requestPermissions(SubtaskDetail.this, new String[]{Manifest.permission.RECORD_AUDIO}, TaskDetail.REQUEST_AUDIO_RECORD);
        }
    }

    /**
     * Notes always use the fixed name txtnotes.txt, so each subtask has one notes file, which the
     * editor reopens on later clicks.
     */
    public void imgCaptureNotesClick(final View view) {
        boolean isNewID = false;
        if (st_id == -1) {
            if (this.saveNewSubtask(false)) isNewID = true;
        }

        if (this.st_id != -1 || isNewID) {
            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
            File file = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "txtnotes.txt");
            fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", file);
            final Intent intent = new Intent(SubtaskDetail.this, NoteEditor.class);
            intent.putExtra("notes_file", file.getAbsolutePath());
            startActivityForResult(intent, REQUEST_CAPTURE_NOTE);
        }
    }

    /**
     * Drawings are new files named "cro_" + millis + ".jpg", edited in DrawEditor; the "cro"
     * prefix lists them as drawings.
     */
    public void imgCaptureDrawingClick(final View view) {
        boolean isNewID = false;
        if (st_id == -1) {
            if (this.saveNewSubtask(false)) isNewID = true;
        }

        if (this.st_id != -1 || isNewID) {
            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
            File crokis = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "cro_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
            fileUri = FileProvider.getUriForFile(view.getContext(), "org.zalrora.ergoibv.fileprovider", crokis);

            Intent intent = new Intent(SubtaskDetail.this, DrawEditor.class);
            intent.putExtra("draw_file", crokis.getAbsolutePath());
            startActivityForResult(intent, REQUEST_CAPTURE_DRAW);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Home and cancel need two presses within 2000 ms: the first sets the flag and shows a
            // hint, and a delayed Runnable clears the flag 2 s later. After the break, the call
            // falls through to the superclass.
            case android.R.id.home:
            case R.id.option_cancel:
                if (doubleBackToExitPressedOnce) {
                    this.finish();
                    return true;
                }
                else {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }
                break;
            case R.id.option_save:
                // A new subtask is saved and closed through saveNewSubtask(true). An existing one
                // goes through updateExistingSubtask, which closes unless the name is empty.
                if (st_id == -1) saveNewSubtask(true);
                else if (st_id >= 0) updateExistingSubtask();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the back button and the home/cancel items, so one press of each within 2 s also
     * exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Back needs the same two presses within 2 s as home and cancel.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) super.onBackPressed();
        else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // fileUri is a FileProvider content URI. Its path, "/ergoibvtool/<task>/<subtask>/<file>",
        // names the real file under the base folder, which renames and scans need.
        final String filePath = (fileUri == null) ? null : new File(((ErgoIBVApplication) getApplication()).getBaseAppFolderPath(), fileUri.getPath()).getPath();

        // Some camera apps report their own output URI. If its path differs from fileUri's, that
        // file is moved to filePath and the old path is rescanned so the index forgets it. The
        // expected file is then scanned in every case.
        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {
                Uri tmpFile = data.getData();
                // Compares the path parts of the two URIs, not the files they point to.
                if (tmpFile != null && tmpFile.getPath() != null && fileUri != null && !tmpFile.getPath().equals(fileUri.getPath())) {
                    final File file = new File(tmpFile.getPath());
                    if (file.renameTo(new File(filePath))) {
                        List<String> toscan = new ArrayList<String>();
                        toscan.add(tmpFile.getPath());
                        updateScanFiles(toscan);
                    }
                }
            }

            // Scanned even when no data came back, since the camera was asked to write to
            // fileUri's location.
            if (fileUri != null) {
                List<String> toscan = new ArrayList<String>();
                toscan.add(filePath);
                updateScanFiles(toscan);
            }
        }

        // The wake lock is released on every video result, cancel included. The catch also covers
        // a null wakeLock, which can happen when video was started after the WAKE_LOCK permission
        // was refused.
        if (requestCode == REQUEST_CAPTURE_VIDEO) {
            try {
                if (wakeLock.isHeld())
                    wakeLock.release();
            } catch (final Exception e) {
                // Nothing to do
            }

            // Only a successful capture keeps the file; any other result code deletes the pending
            // file below.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri tmpFile = data.getData();
                    if (tmpFile != null && tmpFile.getPath() != null && fileUri != null && !tmpFile.getPath().equals(fileUri.getPath())) {
                        final File file = new File(tmpFile.getPath());
                        // When the returned path matches fileUri's, the else branch scans the
                        // returned path itself.
                        file.renameTo(new File(filePath));
                    }
                    else if (tmpFile != null){
                        List<String> toscan = new ArrayList<String>();
                        toscan.add(tmpFile.getPath());
                        updateScanFiles(toscan);
                    }
                }

                if (fileUri != null) {
                    List<String> toscan = new ArrayList<String>();
                    toscan.add(filePath);
                    updateScanFiles(toscan);
                }
            } else { // Capture not completed: remove the pending file
                if (fileUri != null && fileUri.getPath() != null) {
                    String arrayName[] = fileUri.getPath().split(File.separator);
                    if (arrayName.length > 1) {
                        ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
                        File file = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + arrayName[arrayName.length-1]);
                        if (file.exists()) file.delete();
                    }
                }
            }
        }

        // Handles the audio result the same way as the photo result: a differing returned file is
        // moved to filePath and its old path rescanned, and then the expected file is scanned.
        if (requestCode == REQUEST_CAPTURE_AUDIO && resultCode == RESULT_OK) {
            if (data != null) {
                Uri tmpFile = data.getData();
                if (tmpFile != null && tmpFile.getPath() != null && fileUri != null && !tmpFile.getPath().equals(fileUri.getPath())) {
                    final File file = new File(tmpFile.getPath());
                    if (file.renameTo(new File(filePath))) {
                        List<String> toscan = new ArrayList<String>();
                        toscan.add(tmpFile.getPath());
                        updateScanFiles(toscan);
                    }
                }
            }

            if (fileUri != null) {
                List<String> toscan = new ArrayList<String>();
                toscan.add(filePath);
                updateScanFiles(toscan);
            }
        }

        // The keyboard opened for the notes editor is hidden for any result, but the file is
        // scanned only on RESULT_OK.
        if (requestCode == REQUEST_CAPTURE_NOTE) {
            Utils.hideSoftKeyboard(this);
            if (resultCode == RESULT_OK && fileUri != null) {
                List<String> toscan = new ArrayList<String>();
                toscan.add(filePath);
                updateScanFiles(toscan);
            }
        }

        // A drawing saved with RESULT_OK is scanned at fileUri's path, which is either a new cro_
        // file or an existing drawing opened from the grid.
        if (requestCode == REQUEST_CAPTURE_DRAW && resultCode == RESULT_OK && fileUri != null) {
            List<String> toscan = new ArrayList<String>();
            toscan.add(filePath);
            updateScanFiles(toscan);
        }
    }

    /**
     * Resumes the capture that was waiting on a permission. An empty or refused result for audio
     * shows an error; for the wake lock, video is still recorded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case TaskDetail.REQUEST_AUDIO_RECORD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
                    File audio = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "aud_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
                    fileUri = FileProvider.getUriForFile(this, "org.zalrora.ergoibv.fileprovider", audio);

                    final Intent intent = new Intent(SubtaskDetail.this, AudioRecorder.class);
                    intent.putExtra("audio_file", audio.getAbsolutePath());
                    startActivityForResult(intent, REQUEST_CAPTURE_AUDIO);
                } else {
                    Toast.makeText(SubtaskDetail.this, R.string.msg_error_audio_permission, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // With the permission granted, this repeats the capture steps of
            // imgBtnCaptureVideoClick, wake lock included.
            case REQUEST_WAKE_LOCK: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
                        File video = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "vid_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
                        fileUri = FileProvider.getUriForFile(this, "org.zalrora.ergoibv.fileprovider", video);
                        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ErgoIBV:wakelocktag");
                        this.wakeLock.acquire();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
                    }
                } else {
                    // Without the permission the video is still captured, but no wake lock is
                    // taken, so wakeLock keeps whatever it held before, possibly null; the
                    // try/catch in onActivityResult tolerates that.
                    final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
                        File video = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta() + File.separator + "vid_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
                        fileUri = FileProvider.getUriForFile(this, "org.zalrora.ergoibv.fileprovider", video);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
                    }
                }
                return;
            }
        }
    }

    /**
     * Creates the subtask from the name field and returns true only when the row was inserted. An
     * empty name just closes the activity when finish is true, and otherwise shows a hint and
     * returns false. With finish true, every path closes the activity.
     */
    protected boolean saveNewSubtask(final boolean finish) {
        final EditText txtSubtaskDetailName = (EditText) findViewById(R.id.txtSubtaskDetailName);
        if (!txtSubtaskDetailName.getText().toString().equals("")) {
            // The folder name is derived from the typed name by Utils.getSafeFolderName; the typed
            // name itself is stored unchanged.
            String folder = Utils.getSafeFolderName(txtSubtaskDetailName.getText().toString());
            final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
            final File file = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + folder);
            // An existing folder is refused, so two subtasks whose names give the same folder
            // cannot both exist under one task.
            if (!file.isDirectory()) {
                if (file.mkdirs()) {
                    final ErgoIBVSubtarea subtarea = new ErgoIBVSubtarea(txtSubtaskDetailName.getText().toString(), this.txtSubtaskDetailNotes.getText().toString(), this.ta_id, this.module_id, folder);
                    final ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
                    datasource.openW();
                    // An id of 0 or more means the insert worked; a negative value is treated as
                    // failure.
                    final long STID = datasource.insertSubtask(subtarea);
                    if (STID >= 0) {
                        // Insert successful
                        subtarea.setId(STID);
                        this.st_id = STID;

                        final Intent intent = new Intent();
                        // Result code 12 is set on every successful save; updateExistingSubtask
                        // uses the same code.
                        setResult(12, intent);

                        if (finish) {
                            // The data source is closed before saveXMLBaseData, which opens its
                            // own connection and reads the row by st_id. When the activity stays
                            // open, subtarea is reloaded first so the capture handlers can read
                            // its folder.
                            datasource.close();
                            saveXMLBaseData();
                            finish();
                        } else {
                            this.subtarea = datasource.getSubtaskById(this.st_id);
                            datasource.close();
                            saveXMLBaseData();
                        }
                        return true;
                    } else {
                        datasource.close();
                        Toast.makeText(this, R.string.msg_taskdetail_error_create, Toast.LENGTH_LONG).show();
                        if (finish) finish();
                        return false;
                    }
                } else {
                    Toast.makeText(this, R.string.msg_taskdetail_error_device_rw, Toast.LENGTH_LONG).show();
                    if (finish) finish();
                    return false;
                }
            } else {
                Toast.makeText(this, R.string.msg_taskdetail_folder_exists, Toast.LENGTH_LONG).show();
                if (finish) {
                    finish();
                }
                return false;
            }
        }
        else if (finish) finish();
        else Toast.makeText(this, R.string.msg_subtaskdetail_enter_name, Toast.LENGTH_LONG).show();

        return false;
    }

    /**
     * An empty name shows an error and keeps the activity open. Otherwise, changes to the name or
     * the visible notes rename the folder if needed, update the row and its XML, and set result
     * 12. The activity then closes, changed or not.
     */
    protected void updateExistingSubtask() {
        final EditText txtSubtaskDetailName = (EditText) findViewById(R.id.txtSubtaskDetailName);
        String name = txtSubtaskDetailName.getText().toString();

        if (name.equals("")) {
            Toast.makeText(this, R.string.msg_subtaskdetail_error_name, Toast.LENGTH_LONG).show();
            txtSubtaskDetailName.requestFocus();
        } else {
            // Notes count as changed only while their field is visible; a hidden field never
            // triggers an update.
            if (!txtSubtaskDetailName.getText().toString().equals(this.subtarea.getNombre()) ||
                    (this.txtSubtaskDetailNotes.getVisibility() == View.VISIBLE &&
                            !this.txtSubtaskDetailNotes.getText().toString().equals(this.subtarea.getNotas()))) {
                boolean noerror = true;
                String folder = this.subtarea.getCarpeta();
                if (!txtSubtaskDetailName.getText().toString().equals(this.subtarea.getNombre())) {
                    final String safeFolder = Utils.getSafeFolderName(txtSubtaskDetailName.getText().toString());
                    List<String> toscan = new ArrayList<String>();
                    final ErgoIBVApplication appState = (ErgoIBVApplication) getApplication();
                    // The old folder and its files are collected before the rename and the new
                    // paths after it. All are scanned together, so the media index drops the old
                    // entries and adds the new ones.
                    final File file = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + this.subtarea.getCarpeta());
                    toscan.add(file.getAbsolutePath());
                    if (file.exists() && file.isDirectory())
                        for (File subfile: file.listFiles())
                            toscan.add(subfile.getAbsolutePath());
                    final File newfile = new File(appState.getBaseAppFolderPath(), "ergoibvtool" + File.separator + this.tarea.getCarpeta() + File.separator + safeFolder);
                    // If renameTo returns false, nothing is scanned and folder keeps its old
                    // value, so the row is updated with the new name and the old folder.
                    if (file.renameTo(newfile)) {
                        if (newfile.exists() && newfile.isDirectory()) {
                            for (File subfile: newfile.listFiles())
                                toscan.add(subfile.getAbsolutePath());
                            folder = safeFolder;
                        } else {
                            folder = this.subtarea.getCarpeta();
                            Toast.makeText(this, R.string.msg_taskdetail_error_folder_change, Toast.LENGTH_LONG).show();
                            noerror = false;
                        }
                        updateScanFiles(toscan);
                    }
                }
                if (noerror) {
                    this.subtarea.setNombre(txtSubtaskDetailName.getText().toString());
                    this.subtarea.setNotas(this.txtSubtaskDetailNotes.getText().toString());
                    this.subtarea.setCarpeta(folder);

                    final ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
                    datasource.openR();
                    // The stored row is read again to get its current XML, which this.subtarea may
                    // not hold.
                    final ErgoIBVSubtarea checksubtask = datasource.getSubtaskById(this.subtarea.getId());
                    datasource.close();

                    boolean XMLupdated = false;
                    datasource.openW();
                    // When XML exists, its head is rebuilt: new nombre and, if visible,
                    // observaciones CDATA elements. After them comes the stored XML from its first
                    // "<modulo", or failing that its first "<duracion", to the end. For example
                    // "<nombre…>old</nombre>\n<modulo id='mmc-empuje'/>…" becomes the new nombre
                    // followed by "<modulo id='mmc-empuje'/>…".
                    if (checksubtask.getXml().length() > 0) {
                        // "]]>" would end the CDATA section early, so it is split across two sections
                        String xmlstring = "<nombre value='text'><![CDATA[" + this.subtarea.getNombre().replace("]]>", "]]]]><![CDATA[>") + "]]></nombre>\n";
                        if (this.txtSubtaskDetailNotes.getVisibility() == View.VISIBLE) {
                            xmlstring += "<observaciones value='text'><![CDATA[" + this.subtarea.getNotas().replace("]]>", "]]]]><![CDATA[>") + "]]></observaciones>\n";
                        }
                        // If neither tag is present, only the name and notes elements remain in
                        // the new XML.
                        if (checksubtask.getXml().contains("<modulo"))
                            xmlstring += checksubtask.getXml().substring(checksubtask.getXml().indexOf("<modulo"));
                        else if (checksubtask.getXml().contains("<duracion"))
                            xmlstring += checksubtask.getXml().substring(checksubtask.getXml().indexOf("<duracion"));

                        this.subtarea.setXml(xmlstring);
                        XMLupdated = true;
                    }

                    // A return of 0 is treated as no row updated. On success an empty stored XML
                    // gets a fresh fragment from saveXMLBaseData, since the branch above skipped
                    // it.
                    if (datasource.updateSubtask(this.subtarea) == 0) {
                        datasource.close();
                        Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
                    } else {
                        datasource.close();
                        if (!XMLupdated)
                            this.saveXMLBaseData();

                        final Intent intent = new Intent();
                        setResult(12, intent);
                    }
                }
            }
            // Reached whenever the name is not empty, including when nothing changed or the update
            // failed.
            finish();
        }
    }

    /**
     * Rebuilds the subtask's XML from its stored row and saves it with updateSubtaskXML. It
     * returns false on any exception; both callers ignore the result.
     */
    private boolean saveXMLBaseData() {
        try {
            ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
            datasource.openR();
            final ErgoIBVSubtarea curSubtarea = datasource.getSubtaskById(this.st_id);
            datasource.close();

            // startDocument is never called, so the string has no XML declaration and its elements
            // sit side by side with no root, matching the fragment updateExistingSubtask builds by
            // hand.
            final XmlSerializer serializer = Xml.newSerializer();
            final StringWriter writer = new StringWriter();

            serializer.setOutput(writer);

            serializer.startTag("", "nombre");
            serializer.attribute("", "value", "text");
            serializer.cdsect(curSubtarea.getNombre());
            serializer.endTag("", "nombre");

            // Notes are written only while their field is visible, that is, for tasks of module 9.
            if (this.txtSubtaskDetailNotes.getVisibility() == View.VISIBLE) {
                serializer.startTag("", "observaciones");
                serializer.attribute("", "value", "text");
                serializer.cdsect(curSubtarea.getNotas());
                serializer.endTag("", "observaciones");
            }

            // Modules 0, 1, 2 and 14 each get a modulo element with a fixed id string; any other
            // module, -1 included, gets none.
            switch (curSubtarea.getModulo()) {
                case 0: // MMC - Levantamiento
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-levantamientoV2");
                    serializer.endTag("", "modulo");
                    break;
                case 1: // MMC - Empuje
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-empuje");
                    serializer.endTag("", "modulo");
                    break;
                case 2: // MMC - Arrastre
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-arrastre");
                    serializer.endTag("", "modulo");
                    break;
                case 14: // MMC - Transporte new
                    serializer.startTag("", "modulo");
                    serializer.attribute("", "id", "mmc-transporte");
                    serializer.endTag("", "modulo");
                    break;
            }

            // flush pushes any buffered output into the StringWriter before its text is read.
            serializer.flush();

            datasource.openW();
            datasource.updateSubtaskXML(this.st_id, writer.toString());
            datasource.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Its visibility, set in onCreate from the task's module, decides whether notes go into the
     * XML; its text is stored in the subtask row whether it is shown or not.
     */
    EditText txtSubtaskDetailNotes;
}

package org.zalrora.ergoibv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Launcher: lists the tasks and opens TaskDetail for a new or a listed task.
 */
public class TaskList extends AppCompatActivity {
    public static final int REQUEST_TASK_DETAIL = 1;

    private List<ErgoIBVTarea> tasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base folder holds ergoibvtool/; every screen reads it from the application.
        ((ErgoIBVApplication) getApplication()).setBaseAppFolderPath(getExternalFilesDir(null));
        setContentView(R.layout.activity_task_list);

        ListView list = findViewById(R.id.listTasks);
        list.setEmptyView(findViewById(R.id.lbTaskListEmpty));
        list.setOnItemClickListener((parent, view, pos, id) -> {
            Intent intent = new Intent(TaskList.this, TaskDetail.class);
            intent.putExtra("ta_id", tasks.get(pos).getId());
            startActivityForResult(intent, REQUEST_TASK_DETAIL);
        });
        loadTasks();
    }

    private void loadTasks() {
        ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
        ds.openR();
        tasks = ds.getTareas();
        ds.close();
        ListView list = findViewById(R.id.listTasks);
        list.setAdapter(new ArrayAdapter<ErgoIBVTarea>(this, R.layout.task_list_item, tasks) {
            @NonNull
            @Override
            public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.task_list_item, parent, false);
                ((TextView) row.findViewById(R.id.task_list_item_name)).setText(tasks.get(pos).getNombre());
                ((TextView) row.findViewById(R.id.task_list_item_enterprise)).setText(tasks.get(pos).getEmpresa());
                return row;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2: TaskDetail created or changed a task.
        if (resultCode == 2)
            loadTasks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_list, menu);
        menu.findItem(R.id.option_modo_iso).setChecked(
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("modo_iso", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.option_new_task) {
            startActivityForResult(new Intent(this, TaskDetail.class), REQUEST_TASK_DETAIL);
            return true;
        } else if (item.getItemId() == R.id.option_modo_iso) {
            item.setChecked(!item.isChecked());
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings.edit().putBoolean("modo_iso", item.isChecked()).apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

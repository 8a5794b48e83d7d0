package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    @Test
    public void startShowsNoTasksOnFreshInstall() {
        TaskList list = Robolectric.setupActivity(TaskList.class);
        assertEquals(0, ((ListView) list.findViewById(R.id.listTasks)).getCount());
    }
}

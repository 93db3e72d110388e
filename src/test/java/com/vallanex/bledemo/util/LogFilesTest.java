/*
 * Checks under Robolectric that log lines and received packets end up as text files in a folder
 * named after the app on external storage. It also checks that the file-list dialog lists text
 * files there and opens a chosen one with a plain-text viewer. setUp builds a fresh activity for
 * each test, and read returns a file from that folder as UTF-8 text.
 */
package com.vallanex.bledemo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanex.bledemo.R;
import com.vallanex.bledemo.filelist.FileListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    private File dir;
    private Activity activity;

    @Before
    public void setUp() {
        // The tests expect both log.txt and data.txt in this folder, whose name comes from the
        // app_name string resource.
        dir = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private ListView showFileList(String path) {
        FileListFragment fragment = FileListFragment.getInstance(activity, path);
        fragment.show(activity.getFragmentManager(), path);
        // Runs the queued main-thread work, so the dialog and its list exist before the list view
        // is looked up.
        ShadowLooper.idleMainLooper();
        return fragment.getDialog().findViewById(R.id.file_list);
    }

    @Test
    public void logLinesGoToATextFile() throws Exception {
        LogUtils.d("LogFilesTest", "hello lock");
        assertTrue(read("log.txt").contains("DEBUG LogFilesTest: hello lock"));
    }

    @Test
    public void packetsShowAndAreSavedAsThreeDigitNumbers() throws Exception {
        ViewUtils.setScaleAndDensity(1, 1);
        VerticalScrollTextView view = new VerticalScrollTextView(activity);
        view.init();
        view.layout(0, 0, 300, 400);
        // Each byte is shown unsigned as three digits followed by a space: 1 gives 001, -1 gives
        // 255 and 16 gives 016.
        view.append(new byte[]{1, -1, 16});
        assertEquals("001 255 016 ", view.getList().get(0));
        assertTrue(read("data.txt").contains("001 255 016 "));
    }

    @Test
    public void fileListListsTextFilesAndOpensOneInATextViewer() throws Exception {
        ListView empty = showFileList(activity.getCacheDir().getPath());
        // An empty folder (the cache directory) still yields one row, reading No file found.
        assertEquals("No file found", ((TextView) empty.getAdapter().getView(0, null, empty)).getText().toString());

        LogUtils.i("LogFilesTest", "a line");
        // A file that is not text sits beside log.txt, and the count of 1 below shows that the
        // list leaves it out.
        new File(dir, "notes.bin").createNewFile();
        ListView list = showFileList(dir.getPath());
        assertEquals(1, list.getAdapter().getCount());
        // Robolectric does not lay out the list by itself, so populateItems creates the rows
        // before the click on row 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // The click should hand log.txt to another activity, through a view intent typed as plain
        // text.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().getPath().endsWith("/log.txt"));
    }
}

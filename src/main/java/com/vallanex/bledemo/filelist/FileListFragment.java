/*
 * Dialog fragment that lists the .txt files directly inside a given directory and opens a tapped
 * file in an external text viewer. A factory stores the path; onCreateDialog builds the list and
 * its adapter and only then scans the directory into that adapter, so the scan relies on the
 * adapter already existing. The close button cancels the dialog, which runs the logging in
 * onCancel.
 */
package com.vallanex.bledemo.filelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.vallanex.bledemo.R;
import com.vallanex.bledemo.util.LogUtils;

import java.io.File;
import java.io.FilenameFilter;

public class FileListFragment extends DialogFragment {
    private static final String TAG = "FileListFragment";
    private FileListAdapter mAdapter;
    private String mPath;
    private Button mCloseButton;
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    /**
     * Both factories only store the path; their first argument is not kept.
     */
    public static FileListFragment getInstance(Fragment targetFragment, String path) {
        FileListFragment fragment = new FileListFragment();
        fragment.setPath(path);
        return fragment;
    }
    public static FileListFragment getInstance(Context context, String path) {
        FileListFragment fragment = new FileListFragment();
        fragment.setPath(path);
        return fragment;
    }
    private void setPath(String path){
        mPath = path;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.d(TAG, "create dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_data_file_list, null);

        final ListView listView = (ListView) view.findViewById(R.id.file_list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter = new FileListAdapter(getActivity()));

        builder.setTitle(R.string.file_list);
        AlertDialog dialog = builder.setView(view).create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row is disabled in the adapter, so this position always refers
                // to a real FileBean.
                final FileBean item = (FileBean) mAdapter.getItem(position);
                openFile(item.mFile);
            }
        });

        mCloseButton = (Button) view.findViewById(R.id.close_list);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() dismisses the dialog and triggers onCancel below.
                dialog.cancel();
            }
        });

        // On recreation from saved state the directory is not scanned again.
        if (savedInstanceState == null) {
            scanFile();
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        LogUtils.d(TAG, "close dialog");
    }

    private void scanFile() {
        File dir = new File(mPath);
        // A first pass by name decides whether any matching file exists before File objects are
        // built.
        String files[] = dir.list(new TxtFilter());
        // list() returns null when the directory does not exist
        if (files != null && files.length > 0 ) {
            // Each match is added separately, and every addFile call refreshes the list.
            for (File f : dir.listFiles(new TxtFilter())) {
                mAdapter.addFile(new FileBean(f));
            }
        }
    }
    private void openFile(File file) {
        Intent intent = new Intent();
        // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        // The type is fixed to text/plain, matching the .txt filter.
        intent.setDataAndType(uri, "text/plain");
        startActivity(intent);
    }
    class TxtFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The suffix test is case-sensitive, so a name ending in ".TXT" is not listed.
            return (name.endsWith(".txt"));
        }
    }
}

/*
 * Backs a list view with FileBean rows, showing a single placeholder row reading "No file found"
 * while the list is empty. Adding or clearing rows notifies the view, and two view types keep
 * recycled file rows apart from the placeholder layout.
 */
package com.vallanex.bledemo.filelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallanex.bledemo.R;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;
    private final Context mContext;
    private class ViewHolder {
        private TextView file_name;
        private TextView file_path;
        private TextView file_size;
    }

    private final ArrayList<FileBean> mFileList = new ArrayList<>();
    public FileListAdapter(Context context) {mContext = context;}

    public void addFile(FileBean FileBean) {
        mFileList.add(FileBean);
        notifyDataSetChanged();
    }

    public void clearFiles() {
        mFileList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty list still reports one row so the placeholder is drawn.
        return mFileList.size() == 0 ? 1 : mFileList.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The placeholder row is disabled, so item clicks only reach real file rows.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 of an empty list is the placeholder; every other position maps to a
        // FileBean.
        return position == 0 && mFileList.isEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for file rows; the placeholder position has no backing entry.
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final int type = getItemViewType(position);
        ViewHolder viewHolder;

        switch (type) {
            case TYPE_EMPTY:
                // A recycled placeholder view already carries its text, so it is returned
                // unchanged.
                if (v == null) {
                    v = inflater.inflate(R.layout.device_list_empty, parent, false);
                    TextView title = (TextView) v;
                    title.setText("No file found");
                }
                break;
            default:
                // New rows get a ViewHolder stored as the tag so recycled rows skip the
                // findViewById lookups.
                if (v == null) {
                    v = inflater.inflate(R.layout.file_list_row, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.file_size = (TextView) v.findViewById(R.id.file_size);
                    viewHolder.file_path = (TextView) v.findViewById(R.id.file_path);
                    viewHolder.file_name = (TextView) v.findViewById(R.id.file_name);
                    v.setTag(viewHolder);
                }

                final FileBean item = (FileBean) getItem(position);
                // Because getViewTypeCount separates the two layouts, a recycled view here is
                // always a file row whose tag is a ViewHolder.
                viewHolder = (ViewHolder) v.getTag();
                viewHolder.file_name.setText(item.getName());
                viewHolder.file_path.setText(item.getPath());
                viewHolder.file_size.setText(item.getSize());
                break;
        }

        return v;
    }
}

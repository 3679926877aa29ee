/*
 * Shows TextItem names in an AdapterView list. Each name is coloured by a parallel list of
 * selection flags that uses the same indices: true uses the bg colour and false uses black. Both
 * lists are held by reference and read again on every getView call.
 */
package cn.solletor.homemob.youpengepg.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;

import cn.solletor.homemob.youpengepg.model.TextItem;

import java.util.ArrayList;

public class SelectableTextAdapter extends BaseAdapter {

    private ArrayList<TextItem> items;
    /**
     * Must hold at least as many entries as items, none of them null, because getView unboxes
     * selections.get(position) into a boolean.
     */
    private ArrayList<Boolean> selections;

    public SelectableTextAdapter(ArrayList<TextItem> items, ArrayList<Boolean> selections) {
        this.items = items;
        this.selections = selections;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View contentView;
        // Rows are reused from convertView when one is offered, so both colour branches below are
        // needed to replace the colour left by a previous row.
        if (convertView == null) {
            contentView = LayoutInflater.from(HomeApplication.appContext).inflate(R.layout
                    .item_onlytext, null);
        } else {
            contentView = convertView;
        }

        final TextView tv = (TextView) contentView.findViewById(R.id.tv_onlytext);
        tv.setText(items.get(position).getName());

        if (selections.get(position)) {
            tv.setTextColor(contentView.getResources().getColor(R.color.bg));
        }else {
            tv.setTextColor(contentView.getResources().getColor(R.color.black));
        }

        return contentView;
    }
}

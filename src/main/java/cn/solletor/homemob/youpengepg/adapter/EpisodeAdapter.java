/*
 * Feeds an AdapterView with one text cell per episode. getView reuses a recycled cell when it gets
 * one and only rewrites its label. The label text comes from episodeLabel, which
 * EpisodeRecyclerAdapter also calls, so both episode views show the same text for the same
 * episode.
 */
package cn.solletor.homemob.youpengepg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;

import java.util.ArrayList;

/**
 * Episode strip of the detail screen: each cell shows the episode number (1-based), or the air
 * date for a variety show.
 */
public class EpisodeAdapter extends BaseAdapter {

    private boolean isVariety;
    private ArrayList<ProgramInfo.Episode> episodes;

    /**
     * @param context not needed: cells are inflated with their parent's context
     */
    public EpisodeAdapter(Context context, boolean isVariety, ArrayList<ProgramInfo.Episode> episodes) {
        this.isVariety = isVariety;
        this.episodes = episodes;
    }

    @Override
    public int getCount() {
        return episodes.size();
    }

    @Override
    public Object getItem(int position) {
        return episodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the AdapterView adds the returned view itself. The
            // parent is passed only so the cell's root layout params are built.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        }
        // The label is looked up again on every call because no holder is cached on the view.
        TextView label = (TextView) view.findViewById(R.id.tv_episode_number);
        label.setText(episodeLabel(isVariety, episodes.get(position), position));
        return view;
    }

    /**
     * Text of one episode cell, shared with EpisodeRecyclerAdapter.
     */
    static String episodeLabel(boolean isVariety, ProgramInfo.Episode episode, int position) {
        // Variety shows use the episode's showTime string exactly as stored.
        if (isVariety) {
            return episode.getShowTime();
        }
        // Otherwise the episode object is ignored and the number comes from the position: position
        // 0 shows "1" and position 9 shows "10".
        return String.valueOf(position + 1);
    }
}

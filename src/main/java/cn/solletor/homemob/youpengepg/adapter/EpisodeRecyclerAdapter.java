/*
 * RecyclerView version of the episode cells. onCreateViewHolder inflates a cell and caches its
 * label in an EpisodeViewHolder. onBindViewHolder sets the text through
 * EpisodeAdapter.episodeLabel, and the holder reports taps to the listener given to setListener.
 * The listener is read when a tap happens, so it can be set after the adapter is attached.
 */
package cn.solletor.homemob.youpengepg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;

import java.util.ArrayList;

/**
 * Episode grid of the "more" screen: one cell per episode with its number, or its air date for a
 * variety show (the caller picks 3 columns for variety, 5 otherwise).
 */
public class EpisodeRecyclerAdapter extends RecyclerView.Adapter<EpisodeRecyclerAdapter.EpisodeViewHolder> {

    private boolean isVariety;
    private ArrayList<ProgramInfo.Episode> episodes;
    /**
     * May stay null; taps are then ignored.
     */
    private OnEpisodeClickListener listener;

    public interface OnEpisodeClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Inner (non-static) class, so onClick can read the adapter's current listener field.
     */
    class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView label;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_episoderecycler_number);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the position in the current data, not the one bound at bind
            // time. It is NO_POSITION while a change is still pending layout or after the item has
            // been removed, and such a tap is dropped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        }
    }

    /**
     * @param context not needed: cells are inflated with their parent's context
     */
    public EpisodeRecyclerAdapter(Context context, boolean isVariety, ArrayList<ProgramInfo.Episode> episodes) {
        this.isVariety = isVariety;
        this.episodes = episodes;
    }

    public void setListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_recycler, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        // Example: a non-variety adapter binding position 4 shows "5".
        holder.label.setText(EpisodeAdapter.episodeLabel(isVariety, episodes.get(position), position));
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so a caller that changes it must then call a notify method.
        return episodes.size();
    }
}

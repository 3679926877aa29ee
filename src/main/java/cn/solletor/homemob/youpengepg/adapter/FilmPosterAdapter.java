/*
 * Binds a list of ProgramInfo to poster cells. onCreateViewHolder inflates a cell and caches its
 * image and name views in a PosterViewHolder. onBindViewHolder fills those views, and the holder
 * sends taps to the listener together with the current adapter position. Posters load
 * asynchronously through Universal Image Loader's shared instance, which must already be
 * initialised with ImageLoader.init before the first bind.
 */
package cn.solletor.homemob.youpengepg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Poster grid of the EPG pages: each cell shows a film's poster and name. The list is kept by
 * reference, so changes to it show after a notify call.
 */
public class FilmPosterAdapter extends RecyclerView.Adapter<FilmPosterAdapter.PosterViewHolder> {

    private ArrayList<ProgramInfo> films;
    /**
     * May stay null; taps are then ignored.
     */
    private OnPosterClickListener listener;

    public interface OnPosterClickListener {
        void onItemClick(View v, int position);
    }

    class PosterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView poster;
        TextView name;

        PosterViewHolder(View itemView) {
            super(itemView);
            poster = (ImageView) itemView.findViewById(R.id.iv_filmposter_poster);
            name = (TextView) itemView.findViewById(R.id.tv_filmposter_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the item was removed or the layout is still pending, so the tap is
            // dropped rather than sent with a stale index.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        }
    }

    /**
     * @param context not needed: cells are inflated with their parent's context
     */
    public FilmPosterAdapter(Context context, ArrayList<ProgramInfo> films) {
        this.films = films;
    }

    public void setListener(OnPosterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filmposter, parent, false);
        return new PosterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PosterViewHolder holder, int position) {
        ProgramInfo film = films.get(position);
        // Universal Image Loader tracks the target ImageView. A recycled cell therefore ends up
        // showing the poster of the film bound last, not a load started for an earlier film.
        ImageLoader.getInstance().displayImage(film.getPosterUrl(), holder.poster);
        holder.name.setText(film.getName());
    }

    @Override
    public int getItemCount() {
        return films.size();
    }
}

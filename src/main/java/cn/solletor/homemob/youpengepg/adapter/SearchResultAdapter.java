/*
 * Shows program search results in a RecyclerView. Each row is bound from one ProgramInfo in a list
 * that the caller passes in and the adapter keeps by reference. The poster is loaded through
 * Universal Image Loader, and the name, tag, directors and actors are set as plain text. A click
 * on a row goes through that row's view holder to the listener given to setOnItemClickListener,
 * with the clicked view and the holder's position. addItem appends to the shared list and redraws
 * every row.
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
import cn.solletor.homemob.youpengepg.widget.RecyclableImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.solletor.homemob.youpengepg.model.ProgramInfo;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ProgramInfo> items;

    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up the row's child views once per inflated row and forwards row clicks. Its listener
     * is fixed when the holder is built.
     */
    class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener listener;

        RecyclableImageView poster;
        TextView name;

        TextView tag;
        TextView directorData;
        TextView actorData;

        public SearchResultViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            poster = (RecyclableImageView) itemView.findViewById(R.id.iv_youpengepgsearch_poster);
            poster.setScaleType(ImageView.ScaleType.FIT_XY);
            name = (TextView) itemView.findViewById(R.id.tv_youpengepgsearch_name);
            tag = (TextView) itemView.findViewById(R.id.tv_youpengepgsearch_tag);
            directorData = (TextView) itemView.findViewById(R.id.tv_youpengepgsearch_directordata);
            actorData = (TextView) itemView.findViewById(R.id.tv_youpengepgsearch_actordata);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getPosition());
            }
        }
    }

    public SearchResultAdapter(Context context, ArrayList<ProgramInfo> items) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        // The list is kept, not copied, so addItem also changes the caller's list. Changes made
        // from outside appear only after a notify call.
        this.items = items;
    }

    public void addItem(ProgramInfo item) {
        items.add(item);
        // notifyDataSetChanged rebinds every visible row, not only the one just added at the end.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Holders that already exist keep the listener they were built with, so call this before
        // the list is first laid out.
        itemClickListener = listener;
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the parent's layout params and
        // leaves attaching the row to RecyclerView.
        View contentView = LayoutInflater.from(context).inflate(R.layout
                .item_youpengepg_searchresult, parent, false);
        return new SearchResultViewHolder(contentView, itemClickListener);
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        // Universal Image Loader fills the poster asynchronously and must be initialised before
        // the first bind.
        ImageLoader.getInstance().displayImage(items.get(position).getPosterUrl(), holder.poster);
        holder.name.setText(items.get(position).getName());
        holder.tag.setText(items.get(position).getTag());
        holder.directorData.setText(items.get(position).getDirectors());
        holder.actorData.setText(items.get(position).getActors());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}

/*
 * Adapts a list of Program items to rows in one of two layouts, chosen by the type given at
 * construction: a time-shift row or a channel-remote row. Row views are recycled through a
 * ViewHolder kept as the view tag. Each row shows the program name and current EPG name; remote
 * rows add the channel number, and every row is painted blue when its Program is selected and
 * black otherwise. The caller's list is held directly, so its changes appear once the list view
 * refreshes.
 */
package cn.solletor.homemob.homecontrol.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.model.Program;

import java.util.ArrayList;

/**
 * 时移频道列表适配器
 */
public class TimeShiftPopupWindowAdapter extends BaseAdapter {

	/**
	 * Read directly by getCount, getItem and getView.
	 */
	private ArrayList<Program> listProgram;
	private LayoutInflater mInflater;
	/**
	 * getView inflates a layout only for GlobalDef.TYPE_TIMESHIFT or GlobalDef.TYPE_REMOTE.
	 */
	private int type = 0;

	/**
	 * 初始化频道信息
	 * 
	 * @param c
	 * @param listProgram
	 * @param type
	 */
	public TimeShiftPopupWindowAdapter(Context c,
			ArrayList<Program> listProgram, int type) {
		this.listProgram = listProgram;
		this.mInflater = LayoutInflater.from(c);
		this.type = type;
	}

	@Override
	public int getCount() {
		return listProgram.size();
	}

	@Override
	public Object getItem(int position) {
		return listProgram.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case GlobalDef.TYPE_TIMESHIFT:// 时移
				convertView = mInflater.inflate(
						R.layout.item_popupwindow_timeshift, null);
				break;
			case GlobalDef.TYPE_REMOTE:// 频道遥控
				convertView = mInflater.inflate(
						R.layout.item_popupwindow_remote, null);
				break;

			default:
				break;
			}

			holder.tvChannel = (TextView) convertView
					.findViewById(R.id.tv_item_channel);
			holder.tvProgram = (TextView) convertView
					.findViewById(R.id.tv_item_program);
			// Only the remote layout has a number view, and the shared background id is a
			// RelativeLayout there but a LinearLayout in the time-shift layout.
			if (type==GlobalDef.TYPE_REMOTE) {
				holder.tvNum = (TextView) convertView
						.findViewById(R.id.tv_item_number);
				holder.rlBackground = (RelativeLayout) convertView
						.findViewById(R.id.ll_item_background);
			} else {
				holder.llBackground = (LinearLayout) convertView
						.findViewById(R.id.ll_item_background);
			}			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Text is set on every call, so a recycled row drops the previous row's content.
		holder.tvChannel.setText(listProgram.get(position).getProgramName());
		holder.tvProgram.setText(listProgram.get(position).getCurrEpgName());
		// Both branches set the background whether or not the item is selected, so a recycled row
		// never keeps an old highlight.
		if (type == GlobalDef.TYPE_REMOTE) {
			// The channel number string is parsed and zero-padded, so "7" becomes 【007】; a
			// non-numeric value throws NumberFormatException.
			holder.tvNum.setText("【"
					+ String.format("%03d", Integer.parseInt(listProgram.get(position).getChannelNumber()))
					+ "】");
			// 设置popuWindow频道遥控默认选中状态
			if(listProgram.get(position).getSelected()){
				holder.rlBackground.setBackgroundResource(R.color.Blue);
			}else{
				holder.rlBackground.setBackgroundResource(R.color.Black);
			}
		}else{
			if(listProgram.get(position).getSelected()){
				holder.llBackground.setBackgroundResource(R.color.Blue);
			}else{
				holder.llBackground.setBackgroundResource(R.color.Black);
			}
		}

		return convertView;
	}

	/**
	 * Which fields are filled depends on type: tvNum and rlBackground for remote rows,
	 * llBackground otherwise.
	 */
	private class ViewHolder {
		private TextView tvNum;
		private TextView tvChannel;
		private TextView tvProgram;
		private RelativeLayout rlBackground;
		private LinearLayout llBackground;
	}
}

/*
 * Binds one of five kinds of user-center records (TV devices, PPPoE devices, orders, services or
 * price packages) to list rows, with the kind fixed per adapter by viewType. getView inflates the
 * layout for that kind once per recycled row, caches its child views in a ViewHolder kept as the
 * row's tag, and then casts the item at the position to the matching model class to fill the row.
 * Order rows route their buttons to the click listener given at construction. Package rows read a
 * parallel list of selection flags. formatPrice supplies the one-decimal monthly price for package
 * rows.
 */
package cn.solletor.homemob.homecontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.model.UserDevice;
import cn.solletor.homemob.homecontrol.model.UserOrder;
import cn.solletor.homemob.homecontrol.model.UserPackage;
import cn.solletor.homemob.homecontrol.model.UserService;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class HomeRecordAdapter extends BaseAdapter {
    /**
     * Raw list whose element class depends on viewType, for example UserDevice.DeviceTV or
     * UserOrder.ObjEntity.ListEntity. getView casts without checking, so every element must match
     * the adapter's viewType. The list object passed in is kept, not copied.
     */
    private ArrayList items;
    /**
     * Chosen once in the constructor and never changed. Because of that, a recycled convertView
     * always carries the layout and holder of this same kind.
     */
    private int viewType;
    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Set only by the four-argument listener constructor and read only for unpaid or failed
     * orders. The same instance goes on every row's cancel and confirm buttons, and this code
     * attaches no position to them.
     */
    private View.OnClickListener clickListener;
    /**
     * Read only for package rows, indexed by list position. The package view therefore needs the
     * constructor that takes this list, with an entry for every position in items.
     */
    private ArrayList<Boolean> selectedFlags;

    public HomeRecordAdapter(Context context, ArrayList items, int viewType) {
        this.context = context;
        this.items = items;
        this.viewType = viewType;
        this.inflater = LayoutInflater.from(context);
    }

    public HomeRecordAdapter(Context context, ArrayList items, int viewType, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.viewType = viewType;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    public HomeRecordAdapter(Context context, ArrayList items, int viewType, ArrayList<Boolean> selectedFlags) {
        this.context = context;
        this.items = items;
        this.viewType = viewType;
        this.inflater = LayoutInflater.from(context);
        this.selectedFlags =selectedFlags;
    }

    /**
     * Appends to the list held since construction, which is the caller's own list object, then
     * asks the bound list view to redraw.
     */
    public void addItems(ArrayList items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are added before
        // existing ones.
        return position;
    }


    /**
     * One holder type serves all five layouts. For a given adapter only the fields of its
     * viewType's layout are filled, and the rest stay null.
     */
    class ViewHolder {
        private TextView orderName;
        private RelativeLayout functionLayout;
        private TextView orderState;
        private TextView orderDate;
        private TextView orderNumber;
        private TextView orderId;
        private TextView orderServices;
        private TextView orderCost;
        private ImageButton cancelButton;
        private ImageButton confirmButton;

        private ImageView divider;
        private TextView deviceName;
        private TextView deviceNum;
        private TextView deviceStatus;

        private TextView serviceName;
        private TextView serviceEndTime;
        private TextView bindDevice;

        private TextView packageName;
        private TextView packageCost;
        private TextView costPerMonth;
        private TextView packageDuration;
        private TextView packageServices;
    }

    // viewType: 310 PPPOE devices, 311 TV devices, 312 orders, 313 services, 314 packages
    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        View view = convertView;
        // A null convertView means no row can be reused, so the layout for viewType is inflated
        // and its children are looked up once. Later calls get them back from the tag instead of
        // searching again.
        if (view == null) {
            holder = new ViewHolder();
            switch (viewType) {
                case GlobalDef.USERCENTER_ORDER:
                    view = inflater.inflate(R.layout.item_userorder, null);
                    holder.orderName = (TextView) view.findViewById(R.id.tv_userorder_ordername);
                    holder.orderState = (TextView) view.findViewById(R.id.tv_userorder_orderstate);
                    holder.orderCost = (TextView) view.findViewById(R.id.tv_userorder_ordercost);
                    holder.orderNumber = (TextView) view.findViewById(R.id.tv_userorder_ordernum);
                    holder.orderId = (TextView) view.findViewById(R.id.tv_userorder_orderid);
                    holder.orderDate = (TextView) view.findViewById(R.id.tv_userorder_orderdate);
                    holder.orderServices = (TextView) view.findViewById(R.id.tv_userorder_orderservice);
                    holder.functionLayout = (RelativeLayout) view.findViewById(R.id.rl_userorder_functionbtn);
                    holder.confirmButton = (ImageButton) view.findViewById(R.id.ib_userorder_confirm);
                    holder.cancelButton = (ImageButton) view.findViewById(R.id.ib_userorder_cancel);
                    view.setTag(holder);
                    break;
                case GlobalDef.USERCENTER_DEVICE_TV:
                    view = inflater.inflate(R.layout.item_userdevice, null);
                    holder.divider = (ImageView) view.findViewById(R.id.iv_deviceitem_line);
                    holder.deviceName = (TextView) view.findViewById(R.id.tv_deviceitem_nameorno);
                    holder.deviceNum = (TextView) view.findViewById(R.id.tv_deviceitem_icoraccount);
                    holder.deviceStatus = (TextView) view.findViewById(R.id.tv_deviceitem_ismainorisonline);
                    // TV and PPPoE rows share one layout and differ here only in the status text
                    // colour. That colour is set once at inflation, since it never changes for the
                    // row.
                    holder.deviceStatus.setTextColor(context.getResources().getColor(R.color.txt_blue));
                    view.setTag(holder);
                    break;
                case GlobalDef.USERCENTER_DEVICE_PPPOE:
                    view = inflater.inflate(R.layout.item_userdevice, null);
                    holder.divider = (ImageView) view.findViewById(R.id.iv_deviceitem_line);
                    holder.deviceName = (TextView) view.findViewById(R.id.tv_deviceitem_nameorno);
                    holder.deviceNum = (TextView) view.findViewById(R.id.tv_deviceitem_icoraccount);
                    holder.deviceStatus = (TextView) view.findViewById(R.id.tv_deviceitem_ismainorisonline);
                    holder.deviceStatus.setTextColor(context.getResources().getColor(R.color.txt_gold));
                    view.setTag(holder);
                    break;
                case GlobalDef.USERCENTER_SERVICE:
                    view = inflater.inflate(R.layout.item_userservice, null);
                    holder.serviceName = (TextView) view.findViewById(R.id.tv_userservice_servicename);
                    holder.serviceEndTime = (TextView) view.findViewById(R.id.tv_userservice_servicdate);
                    holder.bindDevice = (TextView) view.findViewById(R.id.tv_userservice_binddevice);
                    view.setTag(holder);
                    break;
                case GlobalDef.USERCENTER_PACKAGE:
                    view = inflater.inflate(R.layout.item_payfeeorder, null);
                    holder.packageName = (TextView) view.findViewById(R.id.tv_payitem_packagename);
                    holder.packageCost = (TextView) view.findViewById(R.id.tv_payitem_cost);
                    holder.costPerMonth = (TextView) view.findViewById(R.id.tv_payitem_costonemonth);
                    holder.packageDuration = (TextView) view.findViewById(R.id.tv_payitem_packagetime);
                    holder.packageServices = (TextView) view.findViewById(R.id.tv_payitem_packageservice);
                    view.setTag(holder);
                    break;
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // This second pass runs on new and recycled rows alike. Every visible property a branch
        // can change is therefore set in both of its cases, or a reused row would keep its
        // previous record's state.
        switch (viewType) {
            case GlobalDef.USERCENTER_DEVICE_TV:
                // Only the last row hides its divider. The else is needed because a recycled view
                // may have been the last row before.
                if(position == (items.size()-1)){
                    holder.divider.setVisibility(View.GONE);
                }else{
                    holder.divider.setVisibility(View.VISIBLE);
                }
                holder.deviceName.setText("设备名:" + ((UserDevice.DeviceTV) items.get(position)).getDeviceName());
                holder.deviceNum.setText("IC卡号:" + ((UserDevice.DeviceTV) items.get(position)).getDeviceNum());
                holder.deviceStatus.setText("(" + ((UserDevice.DeviceTV) items.get(position)).getIsMain() + ")");
                break;
            case GlobalDef.USERCENTER_DEVICE_PPPOE:
                if(position == (items.size()-1)){
                    holder.divider.setVisibility(View.GONE);
                }else{
                    holder.divider.setVisibility(View.VISIBLE);
                }
                holder.deviceName.setText(((UserDevice.DevicePPPOE) items.get(position)).getDeviceName());
                holder.deviceNum.setText("账号:" + ((UserDevice.DevicePPPOE) items.get(position)).getDeviceNum());
                holder.deviceStatus.setText("(" + ((UserDevice.DevicePPPOE) items.get(position)).getDeviceStatus() + ")");

                break;
            case GlobalDef.USERCENTER_ORDER:
                int payStatus = ((UserOrder.ObjEntity.ListEntity) items.get(position)).getPayStatus();
                holder.orderName.setText(((UserOrder.ObjEntity.ListEntity) items.get(position)).getPackageName());
                holder.orderCost.setText(((UserOrder.ObjEntity.ListEntity) items.get(position)).getRealPrice() + "元");
                holder.orderNumber.setText("订单编号: " + ((UserOrder.ObjEntity.ListEntity) items.get(position)).getOrderCode());
                holder.orderId.setText("套餐编号: " + ((UserOrder.ObjEntity.ListEntity) items.get(position)).getPackageCode());
                holder.orderDate.setText("订购日期: " + ((UserOrder.ObjEntity.ListEntity) items.get(position)).getCreateTime());
                holder.orderServices.setText("包含服务: " + ((UserOrder.ObjEntity.ListEntity) items.get(position)).getServiceNames());
                // Statuses 1 and 3 show the cancel/confirm area and wire both buttons. Statuses 0,
                // 2 and 4 hide it. Any other value leaves the state text, colour and buttons as
                // they were on the recycled row.
                switch (payStatus) {
                    case 0:
                        holder.orderState.setTextColor(context.getResources().getColor(R.color.txt_blue));
                        holder.orderState.setText("已支付");
                        holder.functionLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.orderState.setTextColor(context.getResources().getColor(R.color.txt_blue));
                        holder.orderState.setText("未支付");
                        holder.functionLayout.setVisibility(View.VISIBLE);
                        holder.cancelButton.setOnClickListener(clickListener);
                        holder.confirmButton.setOnClickListener(clickListener);
                        break;
                    case 2:
                        holder.orderState.setTextColor(context.getResources().getColor(R.color.txt_bluegray));
                        holder.orderState.setText("已取消");
                        holder.functionLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.orderState.setTextColor(context.getResources().getColor(R.color.txt_blue));
                        holder.orderState.setText("支付失败");
                        holder.functionLayout.setVisibility(View.VISIBLE);
                        holder.cancelButton.setOnClickListener(clickListener);
                        holder.confirmButton.setOnClickListener(clickListener);
                        break;
                    case 4:
                        holder.orderState.setTextColor(context.getResources().getColor(R.color.txt_blue));
                        holder.orderState.setText("业务处理失败");
                        holder.functionLayout.setVisibility(View.GONE);
                        break;
                }
                break;
            case GlobalDef.USERCENTER_SERVICE:
                holder.serviceName.setText(((UserService.ServiceInfo) items.get(position)).getServiceName());
                holder.serviceEndTime.setText(((UserService.ServiceInfo) items.get(position)).getEndTime());
                // The bound-device note is shown only for a non-null, non-empty code id. Otherwise
                // it is hidden, so a reused row does not show a stale device.
                if (((UserService.ServiceInfo) items.get(position)).getCodeID() != null && !((UserService.ServiceInfo) items.get(position)).getCodeID().equals("")) {
                    holder.bindDevice.setVisibility(View.VISIBLE);
                    holder.bindDevice.setText("(绑定设备：" + ((UserService.ServiceInfo) items.get(position)).getCodeID() + ")");
                } else {
                    holder.bindDevice.setVisibility(View.GONE);
                }
                break;
            case GlobalDef.USERCENTER_PACKAGE:
                holder.packageName.setText(((UserPackage.ObjEntity) items.get(position)).getPackageName());
                holder.packageCost.setText(((UserPackage.ObjEntity) items.get(position)).getPackagePrice() + "元");
                // For yearly packages the duration is shown in months and the price is spread over
                // them. For example, price "360" with duration 1 gives 12 months and "(30.0元/月)".
                // The price string must parse as a float, or parseFloat throws
                // NumberFormatException.
                if (((UserPackage.ObjEntity) items.get(position)).getTimeUnit().equals("年")) {
                    holder.packageDuration.setText("套餐时长: " + ((UserPackage.ObjEntity) items.get(position)).getDuration() * 12 + "个月");
                    holder.costPerMonth.setText("(" + formatPrice((Float.parseFloat(((UserPackage.ObjEntity) items.get(position)).getPackagePrice())) / (((UserPackage.ObjEntity) items.get(position)).getDuration() * 12)) + "元/月)");
                } else if (((UserPackage.ObjEntity) items.get(position)).getTimeUnit().equals("月")) {
                    holder.packageDuration.setText("套餐时长: " + ((UserPackage.ObjEntity) items.get(position)).getDuration() + "个" + ((UserPackage.ObjEntity) items.get(position)).getTimeUnit());
                    holder.costPerMonth.setText("(" + formatPrice((Float.parseFloat(((UserPackage.ObjEntity) items.get(position)).getPackagePrice())) / ((UserPackage.ObjEntity) items.get(position)).getDuration()) + "元/" + ((UserPackage.ObjEntity) items.get(position)).getTimeUnit() + ")");
                } else {
                    holder.packageDuration.setText("套餐时长: " + ((UserPackage.ObjEntity) items.get(position)).getDuration() + ((UserPackage.ObjEntity) items.get(position)).getTimeUnit());
                    holder.costPerMonth.setText("(" + formatPrice((Float.parseFloat(((UserPackage.ObjEntity) items.get(position)).getPackagePrice())) / ((UserPackage.ObjEntity) items.get(position)).getDuration()) + "元/" + ((UserPackage.ObjEntity) items.get(position)).getTimeUnit() + ")");
                }
                // Joins the package's service names with "、" and adds no separator after the last
                // one. For example, A, B, C gives "A、B、C". An empty list leaves just the "包含服务: "
                // prefix.
                StringBuilder serviceName = new StringBuilder();
                for (int i = 0; i < ((UserPackage.ObjEntity) items.get(position)).getServiceList().size(); i++) {
                    if (i == ((UserPackage.ObjEntity) items.get(position)).getServiceList().size() - 1) {
                        serviceName.append(((UserPackage.ObjEntity) items.get(position)).getServiceList().get(i).getServiceName());
                    } else {
                        serviceName.append(((UserPackage.ObjEntity) items.get(position)).getServiceList().get(i).getServiceName()).append("、");
                    }
                }
                holder.packageServices.setText("包含服务: " + serviceName);
                // Selected packages get the gold border and gold name, and the others get a white
                // background and black name. Both branches set both properties, for the same
                // reason of recycling.
                if (selectedFlags.get(position)) {
                    view.setBackgroundResource(R.drawable.border_gold);
                    holder.packageName.setTextColor(context.getResources().getColor(R.color.txt_gold));
                } else {
                    holder.packageName.setTextColor(context.getResources().getColor(R.color.black));
                    view.setBackgroundResource(R.color.white);
                }
                break;
        }
        return view;
    }

    /**
     * Rounds half-up to exactly one decimal. For example, 33.333f gives "33.3" and 12.25f gives
     * "12.3". The decimal separator follows the default locale's format symbols.
     */
    public static String formatPrice(float price) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");//保留一位小数,不足以0补足
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(price);//format 返回的是字符串
    }
}

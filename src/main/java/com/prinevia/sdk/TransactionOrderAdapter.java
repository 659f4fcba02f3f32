/*
 * Shows a list of TradeRecord objects as rows of an inflated item layout, one row per list entry.
 * Each row shows the app and product names, the date part of the order time, the amount with its
 * currency, and the status. The row's four TextViews are cached in a ViewHolder stored as the
 * view's tag, so a recycled row is refilled without looking up its views again.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

/**
 * Lists TradeRecords as order rows.
 */
public class TransactionOrderAdapter extends BaseAdapter implements
		Serializable {

	private List<TradeRecord> orders;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * orders must be non-null, because getCount calls size on it. The list is kept as given.
	 */
	public TransactionOrderAdapter(List<TradeRecord> orders, Context context) {
		this.orders = orders;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated and its views are found by resource name through ResourceUtils;
		// both branches set the same four texts.
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = inflater.inflate(ResourceUtils.getLayoutId(context,
					"com_prinevia_transaction_order_item"), null);
			TextView goodsnameText = (TextView) convertView
					.findViewById(ResourceUtils.getViewId(context,
							"goodsname"));
			TextView moneyText = (TextView) convertView
					.findViewById(ResourceUtils.getViewId(context,
							"money"));
			TextView dateText = (TextView) convertView
					.findViewById(ResourceUtils.getViewId(context,
							"date"));
			TextView stateText = (TextView) convertView
					.findViewById(ResourceUtils.getViewId(context,
							"state"));

			// Only the part of the order time before the first space is shown. For example, "d t"
			// shows "d", and a time with no space is shown whole. A null time would throw here.
			String[] nameParts = orders.get(position).getClientOrderTime().split(" ");
			goodsnameText.setText(orders.get(position).getAppName() + "\n"
					+ orders.get(position).getProductName());
			dateText.setText(nameParts[0]);
			// Amount and currency are joined with no separator, so "10" and "USD" show as "10USD".
			moneyText.setText(orders.get(position).getReceivedAmount()
					+ orders.get(position).getReceivedCurrency());
			stateText.setText(orders.get(position).getStatus());
			viewHolder.goodsNameText = goodsnameText;
			viewHolder.dateText = dateText;
			viewHolder.moneyText = moneyText;
			viewHolder.stateText = stateText;
			convertView.setTag(viewHolder);
		} else {
			// A recycled row reuses the holder set as its tag on first inflation.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.goodsNameText.setText(orders.get(position).getAppName()
					+ "\n" + orders.get(position).getProductName());
			String[] nameParts = orders.get(position).getClientOrderTime().split(" ");
			viewHolder.dateText.setText(nameParts[0]);
			viewHolder.moneyText.setText(orders.get(position).getReceivedAmount()
					+ orders.get(position).getReceivedCurrency());
			viewHolder.stateText.setText(orders.get(position).getStatus());
		}
		return convertView;
	}

	class ViewHolder implements Serializable {
		TextView goodsNameText;
		TextView moneyText;
		TextView dateText;
		TextView stateText;
	}

}

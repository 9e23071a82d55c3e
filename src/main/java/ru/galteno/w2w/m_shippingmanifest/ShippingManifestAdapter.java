/*
 * Binds shipment items to list rows, each showing the item's title and an icon chosen by its
 * status. Rows are inflated once and then reused by the list. A holder stored in the row's tag
 * keeps the row's text and image views, so a reused row is refilled without looking its views up
 * again.
 */
package ru.galteno.w2w.m_shippingmanifest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.galteno.w2w.R;

public class ShippingManifestAdapter extends ArrayAdapter<ShippingManifestModelShipmentItem> {

    private ArrayList<ShippingManifestModelShipmentItem> mArrayList;
    private Context mContext;

    ShippingManifestAdapter(Context context, ArrayList<ShippingManifestModelShipmentItem> shipments) {
        super(context, R.layout.shippingmanifest__shipment_row, shipments);
        this.mContext=context;
        this.mArrayList=shipments;
    }

    /**
     * Caches a row's two views so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public TextView textView;
        public ImageView imageView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // получение данных для текущей позиции
        ShippingManifestModelShipmentItem dataModel = getItem(position);

        ViewHolder viewHolder;
        // Only a new row is inflated. attachToRoot is false because the list adds the returned row
        // to parent itself.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.shippingmanifest__shipment_row, parent, false);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.shipmentTextView);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.shipmentImageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The title and icon are set on every call, so a reused row never keeps the previous
        // item's content.
        viewHolder.textView.setText(dataModel.getTitle());

        // DONE shows a double check, START a single check and CANCEL a cross. Any other value,
        // including a null status, falls through to the question icon.
        if (dataModel.getStatus() == ShippingManifestShipmentStatus.DONE){
            // 2V
            viewHolder.imageView.setImageResource(R.drawable.icon_shipment_double_check);
        } else if (dataModel.getStatus() == ShippingManifestShipmentStatus.START){
            // 1V
            viewHolder.imageView.setImageResource(R.drawable.icon_shipment_one_check);

        } else if (dataModel.getStatus() == ShippingManifestShipmentStatus.CANCEL){
            // X
            viewHolder.imageView.setImageResource(R.drawable.icon_shipment_cancel);

        } else {
            // ?
            viewHolder.imageView.setImageResource(R.drawable.icon_shipment_question);

        }
        // The returned row is either newly inflated or the recycled one, now filled for this
        // position.
        return convertView;
    }
}

/*
 * Builds one ViewPager page per payment type, in the order of the types array, showing an icon, a
 * label and the amount that getAmmount finds for that type in the detail list. Each page is
 * inflated fresh in instantiateItem, added to the container and returned as the page key.
 * destroyItem removes that same view.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.models.CashClosingDetail;
import app.util.AppUtils;
import mx.garnevan.pos.R;

public class CashClosingPagerAdapter extends PagerAdapter {
    public List<CashClosingDetail> details;
    public LayoutInflater mLayoutInflater;
    public Context context;
    public String types[] = {"cash", "card", "credit", "other", "refund"};

    public CashClosingPagerAdapter(Context context, List<CashClosingDetail> details){
        this.context = context;
        this.details = details;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return types.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the inflated view itself, so this identity check
        // works only if the layout's root is a RelativeLayout. Any other root makes the cast
        // throw.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = (View) mLayoutInflater.inflate(R.layout.ftransactions_cashclosing_adapter, container, false);
        ImageView arrow_right = (ImageView) itemView.findViewById(R.id.arrow_right);
        ImageView arrow_left = (ImageView) itemView.findViewById(R.id.arrow_left);

        arrow_right.setVisibility(View.VISIBLE);
        arrow_left.setVisibility(View.VISIBLE);

        // Both arrows start visible, then the ends hide one each. Page 0 (cash) hides the left
        // arrow, and page 4 (refund), which is types.length - 1, hides the right one.
        if(position == 0)
            arrow_left.setVisibility(View.GONE);

        if(position == types.length - 1)
            arrow_right.setVisibility(View.GONE);

        Log.e("TCCM", ":" + types[position]);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_type);
        // The icon and label are looked up by name, for example ic_cash and payment_cash for page
        // 0. A missing resource gives id 0, and the following get call throws.
        int imageRes = context.getResources().getIdentifier("ic_" + types[position], "drawable", context.getPackageName());
        imageView.setImageDrawable(context.getDrawable(imageRes));

        TextView textViewType = (TextView) itemView.findViewById(R.id.text_view_type);
        int stringRes = context.getResources().getIdentifier("payment_" + types[position], "string", context.getPackageName());
        textViewType.setText(context.getString(stringRes));

        TextView textViewAmmount = (TextView) itemView.findViewById(R.id.text_view_ammount);
        textViewAmmount.setText(getAmmount(types[position], context));

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    /**
     * Get ammount in string format.
     *
     * @param type
     * @param context
     * @return string ammount
     */
    public String getAmmount(String type, Context context){
        // The first detail with a matching type wins. If none matches, a zero amount in money
        // format is returned.
        for(int i = 0; i < details.size(); i++){
            if(details.get(i).getType().equals(type))
                return details.get(i).getAmmount();
        }
        return AppUtils.getMoneyFormat("0", context);
    }

    /**
     * Update list items in adapter.
     *
     * @param newDetails
     */
    public void setItems(List<CashClosingDetail> newDetails){
        // Only replaces the reference, so pages already built keep the amounts they were given.
        this.details = newDetails;
    }
}

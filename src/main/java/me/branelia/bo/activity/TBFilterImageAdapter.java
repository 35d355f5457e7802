/*
 * Supplies the rows of the filter list, each showing a preview drawable from IMAGE and a label
 * from TEXT at the same index. getView marks the row whose index equals mFilterPositon with a
 * rounded background and gives every other row a plain one. The row count is the length of TEXT,
 * which is eleven.
 */
package me.branelia.bo.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.branelia.R;

public class TBFilterImageAdapter extends BaseAdapter {
	
	private Activity activity;

	public static String[] FILTER_LABELS = { "yuantu", "clfugu",
			"cllomoscenery", "cmeibai",  "clvivid",
			"clweimei", "cqingxin", "cqiuse", "cllomo", "justsmooth", "hei_bai" };

	public TBFilterImageAdapter(Activity activity) {
		this.activity = activity;
		// The first row, the original image, starts highlighted.
		mFilterPositon = 0;
	}

	/**
	 * Only stores the index; the list shows the change once its rows are redrawn, for example
	 * after notifyDataSetChanged.
	 */
	public void setFilterPosition(int position) {
		mFilterPositon = position;
	}

	private int mFilterPositon;

	/**
	 * IMAGE and TEXT are parallel arrays, so an index means the same filter in both. getView
	 * indexes IMAGE with positions counted from TEXT, so both need the same length.
	 */
	private int[] IMAGE = {
			R.drawable.filter_yuantu,
			R.drawable.filter_fugu,
			R.drawable.filter_lomo,
			R.drawable.filter_meibai,
			R.drawable.filter_muse,
			R.drawable.filter_weimei,
			R.drawable.filter_qingxin,
			R.drawable.filter_qiuse,
			R.drawable.filter_shenmi,
			R.drawable.filter_tianmi,
			R.drawable.filter_heibai
	};
	
	private int[] TEXT = {
			R.string.filter_yuantu,
			R.string.filter_fugu,
			R.string.filter_lomo,
			R.string.filter_meibai,
			R.string.filter_muse,
			R.string.filter_weimei,
			R.string.filter_qingxin,
			R.string.filter_qiuse,
			R.string.filter_shenmi,
			R.string.filter_tianmi,
			R.string.filter_heibai
	};

	@Override
	public int getCount() {
		return TEXT.length;
	}

	@Override
	public Object getItem(int position) {
		return TEXT.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A row layout is inflated only when no recycled view is given, and its child views are
		// cached in a Holder tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.bo_filter_item, null);
			holder = new Holder();
			holder.mFilterLayout = (LinearLayout) convertView
					.findViewById(R.id.filter_item_layout);
			holder.mFilterImage = (ImageView) convertView
					.findViewById(R.id.filter_image);
			holder.mFilterName = (TextView) convertView
					.findViewById(R.id.filter_text);
			convertView.setTag(holder);
		}
		holder = (Holder) convertView.getTag();
		// The background is set in both branches because a recycled view still carries the
		// previous row's highlight.
		if (mFilterPositon == position) {
			holder.mFilterImage.setBackgroundResource(R.drawable.item_rounded);
		} else {
			holder.mFilterImage.setBackgroundResource(R.drawable.tb_trans);
		}
		holder.mFilterName.setText(TEXT[position]);
		holder.mFilterImage.setImageResource(IMAGE[position]);
		return convertView;
	}

	class Holder {
		LinearLayout mFilterLayout;
		ImageView mFilterImage;
		TextView mFilterName;
	}

}

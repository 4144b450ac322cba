/*
 * Feeds a list view with department rows, each showing the department name next to a drawn status
 * dot. Layouts and view ids are looked up by name through ResourceUtil, and the item id is simply
 * the position.
 */
package com.zoho.livechat.android.chatui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.livechat.android.utils.ResourceUtil;

import java.util.ArrayList;

public class DepartmentAdapter extends BaseAdapter {
	private ArrayList<Department> deptlist = new ArrayList<>();
	private Activity cxt;

	public DepartmentAdapter(Activity cxt, ArrayList<Department> deptlist) {
		this.deptlist = deptlist;
		this.cxt = cxt;
	}

	@Override
	public int getCount() {
		return deptlist.size();
	}

	@Override
	public Object getItem(int pos) {
        return deptlist.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new row is inflated on each call, and the passed-in view is not used.
		LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "layout", "departmentlayout"), null);
		ImageView image = row.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "livechatdeptstatus"));
		TextView title = row.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "livechatdeptname"));
		Department rowItem = deptlist.get(position);
		int id = rowItem.getStatus();

		// The dot is drawn into a bitmap 24dp square as a filled circle centred at 12dp with a
		// radius of 10dp, which leaves 2dp clear on each side. At density 2 that is a 48px bitmap
		// with a 20px circle at (24, 24).
		Bitmap map = Bitmap.createBitmap(dpToPx(24), dpToPx(24), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(map);
		Paint palette = new Paint();
		palette.setStrokeWidth(10);

		palette.setStyle(Paint.Style.FILL);
		// Status 1 gives the green dot; every other status, including 0 or unknown values, gives
		// grey.
		if (id == 1) {
			palette.setColor(Color.parseColor("#328a59"));
		} else {
			palette.setColor(Color.parseColor("#cccccc"));
		}

		mCanvas.drawCircle(dpToPx(12), dpToPx(12), dpToPx(10), palette);
		image.setImageBitmap(map);

		title.setText(rowItem.getName());
		return row;
	}

	private static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
}

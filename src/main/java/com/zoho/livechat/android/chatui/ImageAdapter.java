/*
 * Pages through chat image messages in a ViewPager, with one ImageFragment per message row id in
 * pklist. Fragments are cached in frmap by page position and dropped when the pager destroys them.
 * Selecting a page reads that message row to find the current file name, which shareImage then
 * looks up in the file caches. The bottom-visibility methods toggle the action bar and the
 * full-screen flag together, and pass the state to the cached fragments and to the visible one.
 */
package com.zoho.livechat.android.chatui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zoho.livechat.android.operation.LDOperationCallback;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class ImageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
	Activity activity;
	public boolean isbottomvisible = false;
	private int curpkid = 0;
	private ImageFragment mCurrentView;
	/**
	 * Set by setCurrentView from the current message row and read by shareImage. It stays null
	 * until a row has been read.
	 */
	private String curfname;
	private String meta = null;
	private HashMap<Integer, ImageFragment> frmap = new HashMap<Integer, ImageFragment>();
	private ArrayList<Integer> pklist = new ArrayList<Integer>();
	private LDOperationCallback callback;

	public ImageAdapter(FragmentManager fm, Activity activity, ArrayList<Integer> pklist, LDOperationCallback callback) {
		super(fm);
		this.pklist = pklist;
		this.activity = activity;
		frmap.clear();
		this.callback = callback;
	}

	/**
	 * Searches the temp cache directory first and then the regular cache directory, with spaces in
	 * the name replaced by underscores. The first match is shared through the FileProvider
	 * authority with read permission granted to the receiver; if none exists, a failure toast is
	 * shown. A null curfname throws inside the try and is only logged.
	 */
	public void shareImage() {
		try {
			File extdir = ImageUtils.INSTANCE.fileCache.getTempCacheDir();
			File curfile = new File(extdir, curfname.replace(" ", "_"));
			if (curfile.exists()) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, ZohoLDContract.FILES_AUTHORITY, curfile));
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(Intent.createChooser(share, activity.getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_transfer_info"))));
			} else {
				extdir = ImageUtils.INSTANCE.fileCache.getCacheDir();
				curfile = new File(extdir, curfname.replace(" ", "_"));
				// A downloaded image is kept under its name plus ".jpg" (as loadImageIds finds it).
				if (!curfile.exists())
					curfile = new File(extdir, curfname.replace(" ", "_") + ".jpg");
				if (curfile.exists()) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/*");
					share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, ZohoLDContract.FILES_AUTHORITY, curfile));
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.startActivity(Intent.createChooser(share, activity.getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_transfer_info"))));
				} else {
					Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_transfer_file_failure")), Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return pklist.size();
	}

	@Override
	public Fragment getItem(int position) {
		// A fragment still cached for this position is returned instead of a new one. New
		// fragments receive the row id as a string.
		if (frmap.containsKey(position)) {
			return frmap.get(position);
		}
		ImageFragment fragment = ImageFragment.newInstance(pklist.get(position) + "", callback);
		frmap.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Keeps frmap limited to the pages the pager still holds, so later visibility changes
		// reach only live fragments.
		frmap.remove(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Only swaps the list. getCount and getItem read the new list from then on, while frmap keeps
	 * fragments under their old positions until they are destroyed or cleared.
	 */
	public void changeList(ArrayList<Integer> pklist) {
		this.pklist = pklist;
	}

	/**
	 * Reads the row's file name, then calls resetColor on that row's page and applies the stored
	 * bottom visibility to it. Finally it empties frmap, so getItem builds new fragments for later
	 * positions.
	 */
	public void setCurrentPkid(int curpkid) {
		this.curpkid = curpkid;
		setCurrentView(curpkid);
		try {
			// The map is keyed by page position, and is emptied only after this row's page is read.
			ImageFragment frd = frmap.get(pklist.indexOf(curpkid));
			if (frd != null) {
				frd.resetColor();
				frd.setBottomVisible(isbottomvisible);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		frmap.clear();
	}

	public static void showStatusBar(Activity activity) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		// Clearing FLAG_FULLSCREEN shows the status bar; hideStatusBar sets the same flag to hide
		// it.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setAttributes(attrs);
	}

	public static void hideStatusBar(Activity activity) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		activity.getWindow().setAttributes(attrs);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager reports the fragment it is showing here, and both bottom-visibility methods
		// use it.
		mCurrentView = (ImageFragment) object;
	}

	/**
	 * Requires the activity to be an AppCompatActivity with a support action bar. Otherwise the
	 * failure is caught and logged, and no fragment is updated.
	 */
	public void setBottomVisibleWithoutAnim(boolean vis) {
		try {
			isbottomvisible = vis;
			try {
				if (isbottomvisible) {
					((AppCompatActivity) activity).getSupportActionBar().show();
					showStatusBar(activity);
				} else {
					((AppCompatActivity) activity).getSupportActionBar().hide();
					hideStatusBar(activity);
				}
				if (mCurrentView != null) {
					mCurrentView.setBottomVisibleWithoutAnim(vis);
				}
				try {
					Set<Integer> st = frmap.keySet();
					for (Integer key : st) {
						ImageFragment frd = frmap.get(key);
						if (frd != null) {
							frd.setBottomVisibleWithoutAnim(isbottomvisible);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setBottomVisible(boolean vis) {
		try {
			isbottomvisible = vis;
			try {
				if (isbottomvisible) {
					((AppCompatActivity) activity).getSupportActionBar().show();
					showStatusBar(activity);
				} else {
					((AppCompatActivity) activity).getSupportActionBar().hide();
					hideStatusBar(activity);
				}
				try {
					Set<Integer> st = frmap.keySet();
					for (Integer key : st) {
						ImageFragment frd = frmap.get(key);
						if (frd != null) {
							frd.setBottomVisibleWithoutAnim(isbottomvisible);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The visible page gets the animated change last, after the cached pages have been set
			// without animation. If no page is current, this throws and is only logged.
			mCurrentView.setBottomVisible(vis);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setCurrentView(int pkid) {
		Cursor cur = null;
		try {
			// Looks up the message by its row id; the MESSAGE column holds a serialized map that
			// HttpDataWraper parses.
			cur = CursorUtility.INSTANCE.executeRawQuery("select * from ldchatmsg where _id=" + pkid);
			String meta = null;
			Hashtable h = null;
			if (cur.moveToNext()) {
				meta = cur.getString(cur.getColumnIndex("MESSAGE"));
				h = (Hashtable) HttpDataWraper.getObject(meta);
			}
			if (h != null && h.containsKey("msg")) {
				Hashtable msgArg = (Hashtable) h.get("msg");
				// Inside a msg entry, a sender not starting with $ gives fileId as the name, and a
				// sender starting with $ gives fName. Messages without a msg entry use filename.
				if (!((String) h.get("sender")).startsWith("$")) {
					curfname = (String) msgArg.get("fileId");
				} else {
					curfname = (String) msgArg.get("fName");
				}
			} else if (h != null) {
				curfname = (String) h.get("filename");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		try {
			int pkid = pklist.get(position);
			setCurrentView(pkid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page whenever the data set
		// changes.
		return POSITION_NONE;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}

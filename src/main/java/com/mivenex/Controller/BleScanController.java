/*
 * Drives a screen that lists Bluetooth LE devices by name and address. The constructor asks for
 * coarse location permission on Android M and later and turns Bluetooth LE on. viewDidLoad builds
 * the list from the view creator named "listview" and pre-adds the device already held by the
 * Bluetooth service. While the screen is visible it is registered as the application's BLE
 * callback, and addBle feeds devices into the adapter on the UI thread.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;

import java.util.ArrayList;

public class BleScanController extends ConfigController implements MyApplication.BleCallback
{
	public String getName()
	{
		return getClass().getSimpleName();
	}

	protected String _btname;
	protected String _btmac;
	protected View _baseView;
	protected RelativeLayout _root;
	protected MyApplication _app;
	protected boolean _setbg = false;

	public BleScanController(Context context)
	{
		super(context);
		_context = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				// The request code 705 is passed through as is; the permission result is not
				// checked anywhere in this class.
				ConfigActivity.topActivity().requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 705);
			}
		}
		BluetoothControl.enableBLE(context);
	}

	protected void findView()
	{
		super.findView();
		// The controller itself serves as the root layout.
		_root = this;
	}

	protected void initTitleView()
	{
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ControllerHelper.popController(true);
			}
		});
	}

	private void initView()
	{
		// A nonzero result from loadView returns early, so mListView and _adapter stay null.
		if (loadView(0) != 0)
		{
			return;
		}
		IViewCreator ic = ViewHelper.getCreator(_vid, "listview");
		if (ic != null)
		{
			mListView = (ListView) ic.getView();
			if (mListView != null)
			{
				_adapter = new LeDeviceListAdapter();
				mListView.setAdapter(_adapter);
				mListView.setOnItemClickListener(new OnItemClickListenerImpl());
			}
		}
	}

	protected void release()
	{
		// Resetting _vid to -1 makes a second release call do nothing.
		if (_vid != -1)
		{
			ViewHelper.release(_vid);
			_vid = -1;
		}
	}

	@Override
	public void viewDidLoad()
	{
		findView();
		initView();
		initTitleView();
		setBackground("form");
		setTouchBack(mListView, false);
		// If a device is already connected or valid, it shows up in the list before any new scan
		// result arrives.
		if (BLESend.isConnected() || BLESend.isValid())
		{
			addBle(UtilsApp.gsBtCtrl().mBluetoothLeService.mTid, UtilsApp.gsBtCtrl().mBluetoothLeService.mAddr);
		}
	}

	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
		// Registration happens on each appearance and is undone in viewDidDisappear, so the
		// callback only points here while the screen is shown.
		MyApplication.getInstance().setBleCallback(this);
		ViewHelper.updateField(_vid, UtilsApp.gsSwap().node("nil"));
	}

	@Override
	public void viewDidDisappear()
	{
		super.viewDidDisappear();
		MyApplication.getInstance().setBleCallback(null);
	}

	@Override
	public void refreshData(int id, TreeNode node)
	{
	}

	private class OnItemClickListenerImpl implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> av, View v, int i, long l)
		{
		}
	}

	private class LeDeviceListAdapter extends BaseAdapter
	{
		private ArrayList<Item> mLeDevices;
		private LayoutInflater mInflator;

		public LeDeviceListAdapter()
		{
			super();
			mLeDevices = new ArrayList<Item>();
			mInflator = ConfigActivity.topActivity().getLayoutInflater();
		}

		public void addDevice(String tid, String addr)
		{
			// Duplicates are dropped by address. A null addr never matches a stored item, so it is
			// added again on each call.
			for (Item item : mLeDevices)
			{
				if (item.mac != null && item.mac.equals(addr))
				{
					return;
				}
			}
			// A null tid is shown as "unknown". When it equals the local tid, a status suffix is
			// appended, and the valid check comes before the connected one, so a device that is
			// both gets the first label.
			String str = tid == null ? "unknown" : tid;
			if (str.equals(UtilsField.tid()))
			{
				if (BLESend.isValid())
				{
					str += "(" + Lang.get("lang.ble.dict.bt.1") + ")";
				}
				else if (BLESend.isConnected())
				{
					str += "(" + Lang.get("lang.ble.dict.bt.2") + ")";
				}
			}
			mLeDevices.add(new Item(str, addr));
		}

		public Item getDevice(int position)
		{
			return mLeDevices.get(position);
		}

		public void clear()
		{
			mLeDevices.clear();
		}

		@Override
		public int getCount()
		{
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i)
		{
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			// Ids are list positions, so they shift when the list is cleared or reordered.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in their tag instead of looking up the
			// text views again.
			if (view == null)
			{
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = view.findViewById(R.id.device_address);
				viewHolder.deviceName = view.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) view.getTag();
			}

			Item it = mLeDevices.get(i);
			String dn = it.name;
			// An empty name, which a tid of "" would give, falls back to the unknown-device string
			// resource.
			if (dn != null && dn.length() > 0)
				viewHolder.deviceName.setText(dn);
			else
				viewHolder.deviceName.setText(R.string.unknown_device);
			viewHolder.deviceAddress.setText(it.mac);

			return view;
		}

		class Item
		{
			public Item(String n, String d)
			{
				name = n;
				mac = d;
			}

			String name = "";
			String mac = "";
		}
	}

	static class ViewHolder
	{
		TextView deviceName;
		TextView deviceAddress;
	}

	protected ListView mListView;
	private LeDeviceListAdapter _adapter;

	/**
	 * May be called off the UI thread, so the add and the list refresh are posted to the UI
	 * thread. Any exception there, such as a null adapter when the list view was not created, is
	 * swallowed.
	 */
	public void addBle(String tid, String addr)
	{
		ConfigActivity.topActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					_adapter.addDevice(tid, addr);
					_adapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
				}
			}
		});
	}
}

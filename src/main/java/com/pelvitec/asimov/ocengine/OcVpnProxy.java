package com.pelvitec.asimov.ocengine;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.asimov.ocengine.common.AppHostProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.AppProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppTimeSaved;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.common.SuspiciousActInfo;
import com.pelvitec.asimov.ocengine.common.TestCallback;
import com.pelvitec.asimov.ocengine.common.TestClass;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.util.LocationConnectionResult;

import java.util.List;
import java.util.Map;

/**
 * Client side of IOCEngineService. Each call writes the interface token and its arguments in the
 * order IOCVPNStub.onTransact reads them, sends the call's code and reads the reply the same way
 * the stub writes it.
 */
final class OcVpnProxy implements IOCEngineService {

	private static final String DESCRIPTOR = "com.pelvitec.asimov.ocengine.IOCVPN";

	private IBinder mRemote;

	OcVpnProxy(IBinder remote) {
		mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return mRemote;
	}

	@Override
	public List<String> queryStrings(int count, int type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<String> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(count);
			_data.writeInt(type);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryStrings, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createStringArrayList();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public TestClass getTestClass(int criteria) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		TestClass _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(criteria);
			mRemote.transact(IOCVPNStub.TRANSACTION_getTestClass, _data, _reply, 0);
			_reply.readException();
			if ((0 != _reply.readInt())) {
				_result = TestClass.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void registerCallback(int connectionId, TestClass criteria, TestCallback callback) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(connectionId);
			if ((criteria != null)) {
				_data.writeInt(1);
				criteria.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeStrongBinder(((((callback != null)) ? (callback.asBinder()) : (null))));
			mRemote.transact(IOCVPNStub.TRANSACTION_registerCallback, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getLowThreshold() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getLowThreshold, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void resetStats() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_resetStats, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setMode(int mode) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(mode);
			mRemote.transact(IOCVPNStub.TRANSACTION_setMode, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean setOptimizationPeriod(int startHour, int startMinute, int endHour, int endMinute) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(startHour);
			_data.writeInt(startMinute);
			_data.writeInt(endHour);
			_data.writeInt(endMinute);
			mRemote.transact(IOCVPNStub.TRANSACTION_setOptimizationPeriod, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int addBypassApp(String packageName) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(packageName);
			mRemote.transact(IOCVPNStub.TRANSACTION_addBypassApp, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int removeBypassApp(String host) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(host);
			mRemote.transact(IOCVPNStub.TRANSACTION_removeBypassApp, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public String[] getOptimizedApps() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String[] _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getOptimizedApps, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createStringArray();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public String[] getBypassApps() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String[] _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getBypassApps, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createStringArray();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<AppOptInfo> getOptInfos() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppOptInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getOptInfos, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppOptInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public Intent getCaInstallIntent() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Intent _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getCaInstallIntent, _data, _reply, 0);
			_reply.readException();
			if ((0 != _reply.readInt())) {
				_result = Intent.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<AppTimeSaved> queryTimeSaved(long startTime, long endTime) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppTimeSaved> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(startTime);
			_data.writeLong(endTime);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryTimeSaved, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppTimeSaved.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<AppTimeSavedDetail> queryTimeSavedHourly(long startTime, long endTime, String packge) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppTimeSavedDetail> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(startTime);
			_data.writeLong(endTime);
			_data.writeString(packge);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryTimeSavedHourly, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppTimeSavedDetail.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<AppTimeSavedDetail> queryTimeSavedDaily(long startTime, long endTime, String packageName) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppTimeSavedDetail> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(startTime);
			_data.writeLong(endTime);
			_data.writeString(packageName);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryTimeSavedDaily, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppTimeSavedDetail.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void requestUpdate() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_requestUpdate, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public List<App> getAppsByType(TYPE type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<App> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((type != null)) {
				_data.writeInt(1);
				type.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(IOCVPNStub.TRANSACTION_getAppsByType, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(App.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setAppForType(TYPE type, App app) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((type != null)) {
				_data.writeInt(1);
				type.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			if ((app != null)) {
				_data.writeInt(1);
				app.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(IOCVPNStub.TRANSACTION_setAppForType, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void decideNewItem(TYPE typeOptions, int param1, int param2, boolean dns, boolean sni) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((typeOptions != null)) {
				_data.writeInt(1);
				typeOptions.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeInt(param1);
			_data.writeInt(param2);
			_data.writeInt(((dns) ? (1) : (0)));
			_data.writeInt(((sni) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_decideNewItem, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public NewItem takeNewItem(TYPE type, int count) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		NewItem _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((type != null)) {
				_data.writeInt(1);
				type.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeInt(count);
			mRemote.transact(IOCVPNStub.TRANSACTION_takeNewItem, _data, _reply, 0);
			_reply.readException();
			if ((0 != _reply.readInt())) {
				_result = NewItem.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void addAppListener(TYPE type, AppListener listener) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((type != null)) {
				_data.writeInt(1);
				type.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeStrongBinder(((((listener != null)) ? (listener.asBinder()) : (null))));
			mRemote.transact(IOCVPNStub.TRANSACTION_addAppListener, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void resetApps(TYPE type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((type != null)) {
				_data.writeInt(1);
				type.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(IOCVPNStub.TRANSACTION_resetApps, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public List<AppCookieBlockedInfo> queryCookieBlocked(long startTime, long endTime) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppCookieBlockedInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(startTime);
			_data.writeLong(endTime);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryCookieBlocked, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppCookieBlockedInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setSuspiciousPolicy(String key, int value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			_data.writeInt(value);
			mRemote.transact(IOCVPNStub.TRANSACTION_setSuspiciousPolicy, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public String[] getDomainsByPolicy(int type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String[] _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(type);
			mRemote.transact(IOCVPNStub.TRANSACTION_getDomainsByPolicy, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createStringArray();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean isSslInterceptEnabled() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_isSslInterceptEnabled, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setSslInterceptEnabled(boolean flag) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((flag) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setSslInterceptEnabled, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean isProfilingEnabled() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_isProfilingEnabled, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setSafeBrowsingEnabled(boolean debug) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((debug) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setSafeBrowsingEnabled, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean isNewSafeBrowserEnabled() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_isNewSafeBrowserEnabled, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setNewSafeBrowser(boolean enabled) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((enabled) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setNewSafeBrowser, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean isSafeBrowsingEnabled() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_isSafeBrowsingEnabled, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setSafeBrowser(boolean verbose) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((verbose) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setSafeBrowser, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setBlockAllCookies(boolean enabled) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((enabled) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setBlockAllCookies, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean isBlockAllCookiesEnabled() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_isBlockAllCookiesEnabled, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public Map queryAdBlockedCounts(long start, long end) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Map _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(start);
			_data.writeLong(end);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryAdBlockedCounts, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readHashMap(getClass().getClassLoader());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setOptimizationBatteryLevel(int max) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(max);
			mRemote.transact(IOCVPNStub.TRANSACTION_setOptimizationBatteryLevel, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getAdBlockMode() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getAdBlockMode, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<AdCfg> getAdConfigs() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AdCfg> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getAdConfigs, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AdCfg.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setAdConfig(AdCfg config) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((config != null)) {
				_data.writeInt(1);
				config.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(IOCVPNStub.TRANSACTION_setAdConfig, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public AdCfg getAdConfig(String type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		AdCfg _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(type);
			mRemote.transact(IOCVPNStub.TRANSACTION_getAdConfig, _data, _reply, 0);
			_reply.readException();
			if ((0 != _reply.readInt())) {
				_result = AdCfg.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void resetAds() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_resetAds, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public List<AppADInfo> queryAdInfo(long startTime, long endTime) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppADInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(startTime);
			_data.writeLong(endTime);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryAdInfo, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppADInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setPlanUsedOffset(long interval) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(interval);
			mRemote.transact(IOCVPNStub.TRANSACTION_setPlanUsedOffset, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public long getMonthlyLimit() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		long _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getMonthlyLimit, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readLong();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setBillingDate(int priority) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(priority);
			mRemote.transact(IOCVPNStub.TRANSACTION_setBillingDate, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getOptimizationState() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getOptimizationState, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setHighThreshold(int rate) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(rate);
			mRemote.transact(IOCVPNStub.TRANSACTION_setHighThreshold, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getHighThreshold() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getHighThreshold, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setLowThreshold(int count) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(count);
			mRemote.transact(IOCVPNStub.TRANSACTION_setLowThreshold, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int openVpnTunnel() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_openVpnTunnel, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setMonthlyLimit(long timeout) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(timeout);
			mRemote.transact(IOCVPNStub.TRANSACTION_setMonthlyLimit, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public long getTodayUsed() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		long _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getTodayUsed, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readLong();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public long getDailyLimit() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		long _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getDailyLimit, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readLong();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setCondition(DataCondition condition, boolean active) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((condition != null)) {
				_data.writeInt(1);
				condition.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeInt(((active) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setCondition, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean checkCondition(DataCondition condition) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((condition != null)) {
				_data.writeInt(1);
				condition.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(IOCVPNStub.TRANSACTION_checkCondition, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setCategoryLimit(DataCategory category, int limit) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((category != null)) {
				_data.writeInt(1);
				category.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			_data.writeInt(limit);
			mRemote.transact(IOCVPNStub.TRANSACTION_setCategoryLimit, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getCategoryConditionMask(DataCategory category) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if ((category != null)) {
				_data.writeInt(1);
				category.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(IOCVPNStub.TRANSACTION_getCategoryConditionMask, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<CategoryTrafficInfo> getCategoryTraffic(int dataType) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<CategoryTrafficInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(dataType);
			mRemote.transact(IOCVPNStub.TRANSACTION_getCategoryTraffic, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(CategoryTrafficInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public Map getDeviceInfo() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Map _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readHashMap(getClass().getClassLoader());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public DomainSSLInfo[] getSslInfo() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		DomainSSLInfo[] _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getSslInfo, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArray(DomainSSLInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setDomainSslMode(String key, int value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			_data.writeInt(value);
			mRemote.transact(IOCVPNStub.TRANSACTION_setDomainSslMode, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public List<DataCategory> getCategories() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<DataCategory> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getCategories, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(DataCategory.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<DataCondition> getConditions() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<DataCondition> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getConditions, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(DataCondition.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void startPause(int limit) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(limit);
			mRemote.transact(IOCVPNStub.TRANSACTION_startPause, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void cancelPause() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_cancelPause, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getRemainingPauseMinutes() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getRemainingPauseMinutes, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public Bundle getCellInfoBundle() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Bundle _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getCellInfoBundle, _data, _reply, 0);
			_reply.readException();
			if ((0 != _reply.readInt())) {
				_result = Bundle.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void restoreRestrictions() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_restoreRestrictions, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean isBackgroundDataRestricted() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_isBackgroundDataRestricted, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<HexagonQoeSummary> queryQoeSummary(int qoeType, int startedBy) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<HexagonQoeSummary> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(qoeType);
			_data.writeInt(startedBy);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryQoeSummary, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(HexagonQoeSummary.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public Location getLastLocation() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Location _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getLastLocation, _data, _reply, 0);
			_reply.readException();
			if ((0 != _reply.readInt())) {
				_result = Location.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setShowNotifications(boolean strict) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((strict) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setShowNotifications, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public LocationConnectionResult getLocationResult() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		LocationConnectionResult _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getLocationResult, _data, _reply, 0);
			_reply.readException();
			if ((0 != _reply.readInt())) {
				_result = LocationConnectionResult.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void closeVpnTunnel() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_closeVpnTunnel, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public List<BlockDataInfo> queryCookieBlockedCounts(long startTime, long endTime, int dataType) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<BlockDataInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(startTime);
			_data.writeLong(endTime);
			_data.writeInt(dataType);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryCookieBlockedCounts, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(BlockDataInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<BlockDataInfo> queryBlockedData(long startTime, int dataType) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<BlockDataInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(startTime);
			_data.writeInt(dataType);
			mRemote.transact(IOCVPNStub.TRANSACTION_queryBlockedData, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(BlockDataInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean isMobileDataOnWhenAllBlockEnabled() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_isMobileDataOnWhenAllBlockEnabled, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void reportAppEvent(String key, String value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			_data.writeString(value);
			mRemote.transact(IOCVPNStub.TRANSACTION_reportAppEvent, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public List<SuspiciousActInfo> getSuspiciousActivities() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<SuspiciousActInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getSuspiciousActivities, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(SuspiciousActInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<String> getBlockedApps() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<String> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getBlockedApps, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createStringArrayList();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setRootCaStatus(boolean secure) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((secure) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setRootCaStatus, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public List<AppHostProfileInfo> getHostProfiles(int app) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppHostProfileInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(app);
			mRemote.transact(IOCVPNStub.TRANSACTION_getHostProfiles, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppHostProfileInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<AppProfileInfo> getAppProfiles() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List<AppProfileInfo> _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_getAppProfiles, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createTypedArrayList(AppProfileInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void applyLimit(int limit) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(limit);
			mRemote.transact(IOCVPNStub.TRANSACTION_applyLimit, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setBillingDay(int period) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(period);
			mRemote.transact(IOCVPNStub.TRANSACTION_setBillingDay, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setPlanOffset(long delayMs) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(delayMs);
			mRemote.transact(IOCVPNStub.TRANSACTION_setPlanOffset, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setProfilingEnabled(boolean enabled) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(((enabled) ? (1) : (0)));
			mRemote.transact(IOCVPNStub.TRANSACTION_setProfilingEnabled, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void connectGooglePlay() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(IOCVPNStub.TRANSACTION_connectGooglePlay, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}

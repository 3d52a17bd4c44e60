/*
 * Serves an engine interface over Android Binder by turning incoming transactions into calls on
 * abstract methods that a subclass implements. The proxy built in asInterface writes arguments
 * into a Parcel under a numeric code; onTransact picks the matching case, checks the interface
 * token, reads the arguments back in the same order, makes the call and writes a no-exception
 * header followed by any result. The DESCRIPTOR token and the code numbers are the shared contract
 * between the two sides. Codes that no case matches fall through to the Binder base class.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.TestClass;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.util.LocationConnectionResult;

import java.util.List;
import java.util.Map;

/**
 * The class stays abstract because it only unpacks and repacks parcels, while the real work comes
 * from a subclass that implements the IOCEngineService methods. Extending Binder lets an instance
 * be handed out as the service's binder.
 */
public abstract class IOCVPNStub extends Binder implements IOCEngineService {
	/**
	 * One token drives four places: attachInterface, queryLocalInterface, every enforceInterface
	 * check and the INTERFACE_TRANSACTION reply. The proxy must write exactly this string.
	 * enforceInterface throws SecurityException when the token in the parcel differs, so changing
	 * it on one side only makes every call fail.
	 */
	private static final String DESCRIPTOR = "com.pelvitec.asimov.ocengine.IOCVPN";

	/**
	 * These numbers are the wire contract between callers and this stub. An existing value must
	 * never be renumbered or reused, and a new method takes the next free number, 91. The codes
	 * start at 1, which is FIRST_CALL_TRANSACTION, and must stay at or below
	 * LAST_CALL_TRANSACTION.
	 */
	static final int TRANSACTION_queryStrings = 1;
	static final int TRANSACTION_getTestClass = 2;
	/**
	 * Several getters and setters that belong together are not numbered side by side (for example
	 * low threshold uses 4 for reading and 51 for writing). A pair should be looked up by name,
	 * never assumed to sit at adjacent codes.
	 */
	static final int TRANSACTION_registerCallback = 3;
	static final int TRANSACTION_getLowThreshold = 4;
	static final int TRANSACTION_resetStats = 5;
	static final int TRANSACTION_setMode = 6;
	static final int TRANSACTION_setOptimizationPeriod = 7;
	static final int TRANSACTION_addBypassApp = 8;
	static final int TRANSACTION_removeBypassApp = 9;
	static final int TRANSACTION_getOptimizedApps = 10;
	static final int TRANSACTION_getBypassApps = 11;
	static final int TRANSACTION_getOptInfos = 12;
	static final int TRANSACTION_getCaInstallIntent = 13;
	static final int TRANSACTION_queryTimeSaved = 14;
	static final int TRANSACTION_queryTimeSavedHourly = 15;
	static final int TRANSACTION_queryTimeSavedDaily = 16;
	static final int TRANSACTION_requestUpdate = 17;
	static final int TRANSACTION_getAppsByType = 18;
	static final int TRANSACTION_setAppForType = 19;
	static final int TRANSACTION_decideNewItem = 20;
	static final int TRANSACTION_takeNewItem = 21;
	static final int TRANSACTION_addAppListener = 22;
	static final int TRANSACTION_resetApps = 23;
	static final int TRANSACTION_queryCookieBlocked = 24;
	static final int TRANSACTION_setSuspiciousPolicy = 25;
	static final int TRANSACTION_getDomainsByPolicy = 26;
	static final int TRANSACTION_isSslInterceptEnabled = 27;
	static final int TRANSACTION_setSslInterceptEnabled = 28;
	static final int TRANSACTION_isProfilingEnabled = 29;
	static final int TRANSACTION_setSafeBrowsingEnabled = 30;
	static final int TRANSACTION_isNewSafeBrowserEnabled = 31;
	static final int TRANSACTION_setNewSafeBrowser = 32;
	static final int TRANSACTION_isSafeBrowsingEnabled = 33;
	static final int TRANSACTION_setSafeBrowser = 34;
	static final int TRANSACTION_setBlockAllCookies = 35;
	static final int TRANSACTION_isBlockAllCookiesEnabled = 36;
	static final int TRANSACTION_queryAdBlockedCounts = 37;
	static final int TRANSACTION_setOptimizationBatteryLevel = 38;
	static final int TRANSACTION_getAdBlockMode = 39;
	static final int TRANSACTION_getAdConfigs = 40;
	static final int TRANSACTION_setAdConfig = 41;
	static final int TRANSACTION_getAdConfig = 42;
	static final int TRANSACTION_resetAds = 43;
	static final int TRANSACTION_queryAdInfo = 44;
	static final int TRANSACTION_setPlanUsedOffset = 45;
	static final int TRANSACTION_getMonthlyLimit = 46;
	static final int TRANSACTION_setBillingDate = 47;
	static final int TRANSACTION_getOptimizationState = 48;
	static final int TRANSACTION_setHighThreshold = 49;
	static final int TRANSACTION_getHighThreshold = 50;
	static final int TRANSACTION_setLowThreshold = 51;
	static final int TRANSACTION_openVpnTunnel = 52;
	static final int TRANSACTION_setMonthlyLimit = 53;
	static final int TRANSACTION_getTodayUsed = 54;
	static final int TRANSACTION_getDailyLimit = 55;
	static final int TRANSACTION_setCondition = 56;
	static final int TRANSACTION_checkCondition = 57;
	static final int TRANSACTION_setCategoryLimit = 58;
	static final int TRANSACTION_getCategoryConditionMask = 59;
	static final int TRANSACTION_getCategoryTraffic = 60;
	static final int TRANSACTION_getDeviceInfo = 61;
	static final int TRANSACTION_getSslInfo = 62;
	static final int TRANSACTION_setDomainSslMode = 63;
	static final int TRANSACTION_getCategories = 64;
	static final int TRANSACTION_getConditions = 65;
	static final int TRANSACTION_startPause = 66;
	static final int TRANSACTION_cancelPause = 67;
	static final int TRANSACTION_getRemainingPauseMinutes = 68;
	static final int TRANSACTION_getCellInfoBundle = 69;
	static final int TRANSACTION_restoreRestrictions = 70;
	static final int TRANSACTION_isBackgroundDataRestricted = 71;
	static final int TRANSACTION_queryQoeSummary = 72;
	static final int TRANSACTION_getLastLocation = 73;
	static final int TRANSACTION_setShowNotifications = 74;
	static final int TRANSACTION_getLocationResult = 75;
	static final int TRANSACTION_closeVpnTunnel = 76;
	static final int TRANSACTION_queryCookieBlockedCounts = 77;
	static final int TRANSACTION_queryBlockedData = 78;
	static final int TRANSACTION_isMobileDataOnWhenAllBlockEnabled = 79;
	static final int TRANSACTION_reportAppEvent = 80;
	static final int TRANSACTION_getSuspiciousActivities = 81;
	static final int TRANSACTION_getBlockedApps = 82;
	static final int TRANSACTION_setRootCaStatus = 83;
	static final int TRANSACTION_getHostProfiles = 84;
	static final int TRANSACTION_getAppProfiles = 85;
	static final int TRANSACTION_applyLimit = 86;
	static final int TRANSACTION_setBillingDay = 87;
	static final int TRANSACTION_setPlanOffset = 88;
	static final int TRANSACTION_setProfilingEnabled = 89;
	static final int TRANSACTION_connectGooglePlay = 90;

	/**
	 * attachInterface records this object under DESCRIPTOR. As a result, queryLocalInterface in
	 * asInterface returns it directly to callers in the same process, and they skip parcelling
	 * altogether.
	 */
	public IOCVPNStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into an IOCEngineService interface, generating a
	 * proxy if needed.
	 */
	public static IOCEngineService asInterface(IBinder obj) {
		// With a null binder the result is null. With a binder from the same process, asInterface
		// returns the object itself. Anything else is wrapped in an OcVpnProxy that parcels each
		// call.
		IOCEngineService intf;
		if (obj == null) {
			intf = null;
		} else {
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof test also covers a local interface registered under the same
			// descriptor but of another type. Such a binder is treated as remote and proxied
			// instead of being cast, which would fail.
			if (((iin != null) && (iin instanceof IOCEngineService))) {
				intf = ((IOCEngineService) iin);
			} else {
				intf = new OcVpnProxy(obj);
			}
		}
		return intf;
	}

	@Override
	public IBinder asBinder() {
		// Returning this lets the stub itself be passed across processes wherever a binder is
		// needed.
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Case order inside the switch has no effect on dispatch; only the code value picks a
		// branch. A case that returns true tells Binder the code was handled and the reply is
		// complete.
		switch (code) {
		// This system code is answered without enforceInterface, because it is how a caller learns
		// which token to send in the first place.
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_cancelPause: {
			// The check runs before any argument is read. A parcel carrying a different token
			// throws before the implementation is ever called.
			data.enforceInterface(DESCRIPTOR);
			// writeNoException comes only after the method returns normally. An exception thrown
			// by the implementation skips it and leaves onTransact, so the reply never gets the
			// success header.
			this.cancelPause();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_closeVpnTunnel: {
			data.enforceInterface(DESCRIPTOR);
			this.closeVpnTunnel();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isMobileDataOnWhenAllBlockEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isMobileDataOnWhenAllBlockEnabled();
			reply.writeNoException();
			// Booleans travel as ints: true becomes 1 and false becomes 0. The proxy must read an
			// int and compare it with zero.
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_getLowThreshold: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getLowThreshold();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_getTodayUsed: {
			data.enforceInterface(DESCRIPTOR);
			long _result = this.getTodayUsed();
			reply.writeNoException();
			// Long results use writeLong, so the proxy must call readLong. Reading an int instead
			// would misplace every following field.
			reply.writeLong(_result);
			return true;
		}
		case TRANSACTION_getDailyLimit: {
			data.enforceInterface(DESCRIPTOR);
			long _result = this.getDailyLimit();
			reply.writeNoException();
			reply.writeLong(_result);
			return true;
		}
		case TRANSACTION_getAdBlockMode: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getAdBlockMode();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_getHighThreshold: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getHighThreshold();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_openVpnTunnel: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.openVpnTunnel();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_registerCallback: {
			// The wire order for this call is: token, an int, a presence flag, the TestClass body
			// when the flag is nonzero, and then a strong binder. The binder is read last because
			// it is the third argument of the call and is evaluated after the first two.
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			TestClass _arg2;
			// Nullable parcelable arguments use a leading int flag. A 0 means null and nothing
			// follows; any other value means the object's fields come next. For example, [5, 0,
			// binder] gives arg0 = 5, a null TestClass and then the callback.
			if ((0 != data.readInt())) {
				_arg2 = TestClass.CREATOR.createFromParcel(data);
			} else {
				_arg2 = null;
			}
			this.registerCallback(_arg0, _arg2,
					com.pelvitec.asimov.ocengine.common.TestCallbackStub
							.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getTestClass: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			TestClass _result = this.getTestClass(_arg0);
			reply.writeNoException();
			// A nullable parcelable result uses the same scheme: 1 followed by the object, or 0
			// alone for null. PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written
			// as a return value.
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_queryStrings: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			int _arg1;
			_arg1 = data.readInt();
			List<String> _result = this.queryStrings(_arg0, _arg1);
			reply.writeNoException();
			// writeStringList writes a length followed by each string. A null list is encoded too,
			// so the proxy can tell null apart from an empty list.
			reply.writeStringList(_result);
			return true;
		}
		case TRANSACTION_resetStats: {
			data.enforceInterface(DESCRIPTOR);
			this.resetStats();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setMode: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.setMode(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setOptimizationPeriod: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			int _arg1;
			_arg1 = data.readInt();
			int _arg2;
			_arg2 = data.readInt();
			int _arg3;
			_arg3 = data.readInt();
			// The four ints are read in the order the proxy wrote them and passed in that same
			// order. Swapping two reads would silently swap the arguments, since every one of them
			// is an int.
			boolean _result = this.setOptimizationPeriod(_arg0, _arg1, _arg2, _arg3);
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_addBypassApp: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			// readString returns null when the caller wrote null, so the implementation gets
			// whatever string or null the proxy sent.
			_arg0 = data.readString();
			int _result = this.addBypassApp(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_removeBypassApp: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			int _result = this.removeBypassApp(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_getOptimizedApps: {
			data.enforceInterface(DESCRIPTOR);
			String[] _result = this.getOptimizedApps();
			reply.writeNoException();
			reply.writeStringArray(_result);
			return true;
		}
		case TRANSACTION_getBypassApps: {
			data.enforceInterface(DESCRIPTOR);
			String[] _result = this.getBypassApps();
			reply.writeNoException();
			reply.writeStringArray(_result);
			return true;
		}
		case TRANSACTION_getOptInfos: {
			data.enforceInterface(DESCRIPTOR);
			// The raw List type leaves the element type unchecked at compile time. writeTypedList
			// still writes each element as a Parcelable, preceded by a count and per-element
			// presence flags.
			List _result = this.getOptInfos();
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_getCaInstallIntent: {
			data.enforceInterface(DESCRIPTOR);
			Intent _result = this.getCaInstallIntent();
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_queryTimeSaved: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			long _arg1;
			_arg1 = data.readLong();
			// Two longs are read in order: the first becomes arg0 and the second arg1. The proxy
			// must write them with writeLong in the same order.
			List _result = this.queryTimeSaved(_arg0, _arg1);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_queryTimeSavedHourly: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			long _arg1;
			_arg1 = data.readLong();
			String _arg2;
			_arg2 = data.readString();
			// The wire order here is long, long, String. queryTimeSavedDaily below uses the same
			// layout, but each case still reads its own fields.
			List _result = this.queryTimeSavedHourly(_arg0, _arg1,
					_arg2);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_queryTimeSavedDaily: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			long _arg1;
			_arg1 = data.readLong();
			String _arg2;
			_arg2 = data.readString();
			List _result = this.queryTimeSavedDaily(_arg0, _arg1,
					_arg2);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_requestUpdate: {
			data.enforceInterface(DESCRIPTOR);
			this.requestUpdate();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getAppsByType: {
			data.enforceInterface(DESCRIPTOR);
			TYPE _arg0;
			if ((0 != data.readInt())) {
				// TYPE arrives as a nullable parcelable: the flag is read first, then the body
				// only when the flag is nonzero.
				_arg0 = TYPE.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			List _result = this.getAppsByType(_arg0);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_setAppForType: {
			data.enforceInterface(DESCRIPTOR);
			TYPE _arg0;
			// Each of the two parcelables carries its own flag. A parcel holding [1, TYPE fields,
			// 0] gives a non-null TYPE and a null App, and the second flag is read only after the
			// whole TYPE body has been consumed.
			if ((0 != data.readInt())) {
				_arg0 = TYPE.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			App _arg1;
			if ((0 != data.readInt())) {
				_arg1 = App.CREATOR.createFromParcel(data);
			} else {
				_arg1 = null;
			}
			this.setAppForType(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_decideNewItem: {
			data.enforceInterface(DESCRIPTOR);
			TYPE _arg0;
			if ((0 != data.readInt())) {
				_arg0 = TYPE.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _arg1;
			_arg1 = data.readInt();
			int _arg2;
			_arg2 = data.readInt();
			boolean _arg3;
			// Any nonzero int counts as true. A value of 2 or -1 written by a caller is read as
			// true, just like 1.
			_arg3 = (0 != data.readInt());
			boolean _arg4;
			_arg4 = (0 != data.readInt());
			this.decideNewItem(_arg0, _arg1, _arg2, _arg3, _arg4);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_takeNewItem: {
			data.enforceInterface(DESCRIPTOR);
			TYPE _arg0;
			if ((0 != data.readInt())) {
				_arg0 = TYPE.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _arg1;
			_arg1 = data.readInt();
			// The item for the given type and int comes back nullable and is written with the 1/0
			// presence scheme, so a null result shows up on the wire as a single 0.
			NewItem _result = this.takeNewItem(_arg0, _arg1);
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_addAppListener: {
			data.enforceInterface(DESCRIPTOR);
			TYPE _arg0;
			if ((0 != data.readInt())) {
				_arg0 = TYPE.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			AppListener _arg1;
			// The listener comes in as a strong binder and is wrapped into an AppListener before
			// being passed on together with the TYPE.
			_arg1 = AppListener.Stub.asInterface(data.readStrongBinder());
			this.addAppListener(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_resetApps: {
			data.enforceInterface(DESCRIPTOR);
			TYPE _arg0;
			if ((0 != data.readInt())) {
				// Only a TYPE, possibly null, is read. The implementation decides what a null type
				// means for the reset.
				_arg0 = TYPE.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			this.resetApps(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_queryCookieBlocked: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			long _arg1;
			_arg1 = data.readLong();
			List _result = this.queryCookieBlocked(_arg0, _arg1);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_setSuspiciousPolicy: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			// A String followed by an int. setDomainSslMode below has the same layout and reads it
			// in the same order.
			_arg0 = data.readString();
			int _arg1;
			_arg1 = data.readInt();
			this.setSuspiciousPolicy(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getDomainsByPolicy: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String[] _result = this.getDomainsByPolicy(_arg0);
			reply.writeNoException();
			reply.writeStringArray(_result);
			return true;
		}
		case TRANSACTION_isSslInterceptEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isSslInterceptEnabled();
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setSslInterceptEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			// The setter reads a single int and turns it into a boolean. The proxy must write 1 or
			// 0 and nothing else for this call.
			_arg0 = (0 != data.readInt());
			this.setSslInterceptEnabled(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isProfilingEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isProfilingEnabled();
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setSafeBrowsingEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setSafeBrowsingEnabled(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isNewSafeBrowserEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isNewSafeBrowserEnabled();
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setNewSafeBrowser: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setNewSafeBrowser(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isSafeBrowsingEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isSafeBrowsingEnabled();
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setSafeBrowser: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setSafeBrowser(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setBlockAllCookies: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setBlockAllCookies(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isBlockAllCookiesEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isBlockAllCookiesEnabled();
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_queryAdBlockedCounts: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			long _arg1;
			_arg1 = data.readLong();
			// writeMap writes keys and values through Parcel's generic value encoding. Every key
			// and value in the returned Map must be of a type that encoding supports, or writing
			// the reply fails.
			Map _result = this.queryAdBlockedCounts(_arg0, _arg1);
			reply.writeNoException();
			reply.writeMap(_result);
			return true;
		}
		case TRANSACTION_setOptimizationBatteryLevel: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.setOptimizationBatteryLevel(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getAdConfigs: {
			data.enforceInterface(DESCRIPTOR);
			List _result = this.getAdConfigs();
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_setAdConfig: {
			data.enforceInterface(DESCRIPTOR);
			AdCfg _arg0;
			// AdCfg is nullable on the way in, using the same flag convention as the other
			// parcelable arguments.
			if ((0 != data.readInt())) {
				_arg0 = AdCfg.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			this.setAdConfig(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getAdConfig: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			// A String key selects the config. The result may be null and is then written as a
			// lone 0.
			AdCfg _result = this.getAdConfig(_arg0);
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_resetAds: {
			data.enforceInterface(DESCRIPTOR);
			this.resetAds();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_queryAdInfo: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			long _arg1;
			_arg1 = data.readLong();
			List _result = this.queryAdInfo(_arg0, _arg1);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_setPlanUsedOffset: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			// This offset travels as a long. setPlanOffset below also takes a long, while
			// setBillingDate and setBillingDay take ints.
			_arg0 = data.readLong();
			this.setPlanUsedOffset(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getMonthlyLimit: {
			data.enforceInterface(DESCRIPTOR);
			long _result = this.getMonthlyLimit();
			reply.writeNoException();
			reply.writeLong(_result);
			return true;
		}
		case TRANSACTION_setBillingDate: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.setBillingDate(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getOptimizationState: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getOptimizationState();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_setHighThreshold: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.setHighThreshold(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setLowThreshold: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.setLowThreshold(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setMonthlyLimit: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			this.setMonthlyLimit(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_startPause: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			// startPause reads one int. The remaining time is queried separately through
			// getRemainingPauseMinutes.
			_arg0 = data.readInt();
			this.startPause(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCondition: {
			data.enforceInterface(DESCRIPTOR);
			DataCondition _arg0;
			// The condition comes first, with its flag, and the boolean follows it. Reading the
			// boolean before the parcelable would interpret the presence flag as the boolean.
			if ((0 != data.readInt())) {
				_arg0 = DataCondition.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			this.setCondition(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_checkCondition: {
			data.enforceInterface(DESCRIPTOR);
			DataCondition _arg0;
			if ((0 != data.readInt())) {
				_arg0 = DataCondition.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			boolean _result = this.checkCondition(_arg0);
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setCategoryLimit: {
			data.enforceInterface(DESCRIPTOR);
			DataCategory _arg0;
			if ((0 != data.readInt())) {
				_arg0 = DataCategory.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _arg1;
			_arg1 = data.readInt();
			this.setCategoryLimit(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getCategoryConditionMask: {
			data.enforceInterface(DESCRIPTOR);
			DataCategory _arg0;
			// The category is nullable. The int mask the implementation returns is written
			// straight back without any transformation.
			if ((0 != data.readInt())) {
				_arg0 = DataCategory.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _result = this.getCategoryConditionMask(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_getCategoryTraffic: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			List _result = this.getCategoryTraffic(_arg0);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_getDeviceInfo: {
			data.enforceInterface(DESCRIPTOR);
			Map _result = this.getDeviceInfo();
			reply.writeNoException();
			reply.writeMap(_result);
			return true;
		}
		case TRANSACTION_getSslInfo: {
			data.enforceInterface(DESCRIPTOR);
			DomainSSLInfo[] _result = this.getSslInfo();
			reply.writeNoException();
			// writeTypedArray writes the array length and then each element with its own presence
			// flag, so null entries inside the array survive the trip to the proxy.
			reply.writeTypedArray(_result,
					android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			return true;
		}
		case TRANSACTION_setDomainSslMode: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			int _arg1;
			_arg1 = data.readInt();
			this.setDomainSslMode(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getCategories: {
			data.enforceInterface(DESCRIPTOR);
			List _result = this.getCategories();
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_getConditions: {
			data.enforceInterface(DESCRIPTOR);
			List _result = this.getConditions();
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_getRemainingPauseMinutes: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getRemainingPauseMinutes();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_getCellInfoBundle: {
			data.enforceInterface(DESCRIPTOR);
			// A null Bundle is written as 0 and a non-null one as 1 followed by its contents, the
			// same scheme used for Intent, Location and the other nullable results.
			Bundle _result = this.getCellInfoBundle();
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_restoreRestrictions: {
			data.enforceInterface(DESCRIPTOR);
			this.restoreRestrictions();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isBackgroundDataRestricted: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isBackgroundDataRestricted();
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_queryQoeSummary: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			int _arg1;
			_arg1 = data.readInt();
			// Both arguments are ints here, unlike the long time values read by the other query
			// cases.
			List _result = this.queryQoeSummary(_arg0, _arg1);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_getLastLocation: {
			data.enforceInterface(DESCRIPTOR);
			Location _result = this.getLastLocation();
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_setShowNotifications: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setShowNotifications(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getLocationResult: {
			data.enforceInterface(DESCRIPTOR);
			// The location connection result uses the nullable-parcelable reply scheme, so callers
			// must check the leading int before reading the object.
			LocationConnectionResult _result = this.getLocationResult();
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_queryCookieBlockedCounts: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			long _arg1;
			_arg1 = data.readLong();
			int _arg2;
			_arg2 = data.readInt();
			// The wire order is long, long, int. The int is read last because it is the third
			// argument.
			List _result = this.queryCookieBlockedCounts(
					_arg0, _arg1, _arg2);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		// This case reads one long and then an int, while queryCookieBlockedCounts reads two longs
		// and then an int. Each case must mirror its own call's write sequence, even when a
		// neighbouring call looks similar.
		case TRANSACTION_queryBlockedData: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			int _arg1;
			_arg1 = data.readInt();
			List _result = this.queryBlockedData(_arg0, _arg1);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_reportAppEvent: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			// Two strings are read in order. Either one may be null if the caller wrote null.
			_arg0 = data.readString();
			String _arg1;
			_arg1 = data.readString();
			this.reportAppEvent(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getSuspiciousActivities: {
			data.enforceInterface(DESCRIPTOR);
			List _result = this.getSuspiciousActivities();
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_getBlockedApps: {
			data.enforceInterface(DESCRIPTOR);
			List<String> _result = this.getBlockedApps();
			reply.writeNoException();
			reply.writeStringList(_result);
			return true;
		}
		case TRANSACTION_setRootCaStatus: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			// The root CA status arrives as an int flag and is converted to a boolean before the
			// call.
			_arg0 = (0 != data.readInt());
			this.setRootCaStatus(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getHostProfiles: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			// One int selects what getHostProfiles returns. getAppProfiles below takes no argument
			// at all.
			_arg0 = data.readInt();
			List _result = this.getHostProfiles(_arg0);
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_getAppProfiles: {
			data.enforceInterface(DESCRIPTOR);
			List _result = this.getAppProfiles();
			reply.writeNoException();
			reply.writeTypedList(_result);
			return true;
		}
		case TRANSACTION_applyLimit: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.applyLimit(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setBillingDay: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.setBillingDay(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setPlanOffset: {
			data.enforceInterface(DESCRIPTOR);
			long _arg0;
			_arg0 = data.readLong();
			this.setPlanOffset(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setProfilingEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setProfilingEnabled(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_connectGooglePlay: {
			// No arguments and no result: only the token check, the call and the no-exception
			// header.
			data.enforceInterface(DESCRIPTOR);
			this.connectGooglePlay();
			reply.writeNoException();
			return true;
		}
		}
		// Unmatched codes go to Binder.onTransact. It handles the framework's own system codes and
		// returns false for anything else, which reports the call as unknown to the caller.
		return super.onTransact(code, data, reply, flags);
	}
}

/*
 * Declares the calls a battery icon implementation answers over binder; every method may throw
 * RemoteException because the implementation can live in another process.
 */
package com.seldalor.icons;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Shows the battery icon: built in (ForegroundNotifier) or from an icon add-on bound through
 * IconServiceStub.
 */
public interface IconService extends IInterface {

	void hideIcon() throws RemoteException;

	/**
	 * Parameter order matters: IconServiceStub's proxy writes the request parcel in exactly this
	 * order.
	 */
	void showIcon(int iconLevel, int chargeState, int iconType, String tickerText,
			String contentTitle, String contentText, long when, int flags, int ledColor,
			int ledOn, int ledOff) throws RemoteException;

	void setIntOption(String key, int value) throws RemoteException;

	void setStringOption(String key, String value) throws RemoteException;

	void setBooleanOption(String key, boolean value) throws RemoteException;

	int getApiVersion() throws RemoteException;
}

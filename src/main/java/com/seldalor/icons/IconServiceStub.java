/*
 * Client side of the icon binder protocol: asInterface picks the in-process object or wraps a
 * remote binder in Proxy, and each Proxy method builds a request, sends it through call and
 * recycles the reply. request always writes DESCRIPTOR first, which the receiving side checks
 * before reading any argument. Parcels are pooled, so each obtained parcel is recycled exactly
 * once: call always recycles the request and recycles the reply on failure, leaving a successful
 * reply to the calling method.
 */
package com.seldalor.icons;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Turns an icon add-on's binder into an IconService. Each method is one transaction, numbered from
 * FIRST_CALL_TRANSACTION in the order IconService declares them, carrying the interface token and
 * then the arguments in order.
 */
public final class IconServiceStub {

	/**
	 * The receiving side compares this token (the test binder enforces it), so both ends must use
	 * the same string.
	 */
	public static final String DESCRIPTOR = "com.seldalor.icons.IconService";

	/**
	 * Changing any of these codes changes the wire protocol for add-ons built against the old
	 * numbers.
	 */
	public static final int TRANSACTION_hideIcon = IBinder.FIRST_CALL_TRANSACTION;
	public static final int TRANSACTION_showIcon = IBinder.FIRST_CALL_TRANSACTION + 1;
	public static final int TRANSACTION_setIntOption = IBinder.FIRST_CALL_TRANSACTION + 2;
	public static final int TRANSACTION_setStringOption = IBinder.FIRST_CALL_TRANSACTION + 3;
	public static final int TRANSACTION_setBooleanOption = IBinder.FIRST_CALL_TRANSACTION + 4;
	public static final int TRANSACTION_getApiVersion = IBinder.FIRST_CALL_TRANSACTION + 5;

	/**
	 * The local object when the binder lives in this process, otherwise a proxy; null for null.
	 */
	public static IconService asInterface(final IBinder binder) {
		if (binder == null) {
			return null;
		}
		// queryLocalInterface gives the attached interface only for a Binder in this process
		// registered under DESCRIPTOR; for a remote binder it returns null and the Proxy path is
		// taken.
		final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		if (local instanceof IconService) {
			return (IconService) local;
		}
		return new Proxy(binder);
	}

	private static final class Proxy implements IconService {
		private final IBinder remote;

		Proxy(final IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}

		private static Parcel request() {
			final Parcel data = Parcel.obtain();
			data.writeInterfaceToken(DESCRIPTOR);
			return data;
		}

		/** Sends the request and returns the checked reply, which the caller recycles. */
		private Parcel call(final int code, final Parcel data) throws RemoteException {
			final Parcel reply = Parcel.obtain();
			try {
				// Flags 0 makes this a synchronous two-way call that blocks until the other side
				// has replied.
				remote.transact(code, data, reply, 0);
				// Rethrows an exception the other side wrote into the reply, so remote failures
				// surface in the caller.
				reply.readException();
			} catch (final RemoteException | RuntimeException e) {
				// The caller never receives the reply on failure, so it has to be freed here
				// before rethrowing.
				reply.recycle();
				throw e;
			} finally {
				data.recycle();
			}
			return reply;
		}

		@Override
		public void hideIcon() throws RemoteException {
			call(TRANSACTION_hideIcon, request()).recycle();
		}

		@Override
		public void showIcon(final int iconLevel, final int chargeState, final int iconType,
				final String tickerText, final String contentTitle, final String contentText,
				final long when, final int flags, final int ledColor, final int ledOn,
				final int ledOff) throws RemoteException {
			final Parcel data = request();
			data.writeInt(iconLevel);
			data.writeInt(chargeState);
			data.writeInt(iconType);
			data.writeString(tickerText);
			data.writeString(contentTitle);
			data.writeString(contentText);
			data.writeLong(when);
			data.writeInt(flags);
			data.writeInt(ledColor);
			data.writeInt(ledOn);
			data.writeInt(ledOff);
			call(TRANSACTION_showIcon, data).recycle();
		}

		@Override
		public void setIntOption(final String key, final int value) throws RemoteException {
			final Parcel data = request();
			data.writeString(key);
			data.writeInt(value);
			call(TRANSACTION_setIntOption, data).recycle();
		}

		@Override
		public void setStringOption(final String key, final String value) throws RemoteException {
			final Parcel data = request();
			data.writeString(key);
			data.writeString(value);
			call(TRANSACTION_setStringOption, data).recycle();
		}

		@Override
		public void setBooleanOption(final String key, final boolean value) throws RemoteException {
			final Parcel data = request();
			data.writeString(key);
			// Booleans travel as an int, 1 for true and 0 for false.
			data.writeInt(value ? 1 : 0);
			call(TRANSACTION_setBooleanOption, data).recycle();
		}

		@Override
		public int getApiVersion() throws RemoteException {
			final Parcel reply = call(TRANSACTION_getApiVersion, request());
			try {
				// The version is the single int written after the no-exception header.
				return reply.readInt();
			} finally {
				reply.recycle();
			}
		}
	}
}

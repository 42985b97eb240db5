// Stand-in for the Google Play store's billing service interface (version 3 calls), which comes
// with the game. Its Stub is in-process only: asInterface finds the binder's local interface.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported( int ai_ApiVersion, String ao_PackageName, String ao_Type ) throws RemoteException;
	Bundle getSkuDetails( int ai_ApiVersion, String ao_PackageName, String ao_Type, Bundle ao_SkusBundle ) throws RemoteException;
	Bundle getBuyIntent( int ai_ApiVersion, String ao_PackageName, String ao_Sku, String ao_Type, String ao_DeveloperPayload ) throws RemoteException;
	Bundle getPurchases( int ai_ApiVersion, String ao_PackageName, String ao_Type, String ao_ContinuationToken ) throws RemoteException;
	int consumePurchase( int ai_ApiVersion, String ao_PackageName, String ao_PurchaseToken ) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		public static IInAppBillingService asInterface( IBinder ao_Binder )
		{
			// Unlike the generated Stub, which wraps a binder without a local interface in a
			// Proxy, this stub gives null for such a binder.
			return ( ao_Binder == null ) ? null : (IInAppBillingService)ao_Binder.queryLocalInterface( DESCRIPTOR );
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}

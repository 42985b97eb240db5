/*
 * Wraps the store's billing service for in-app products. startSetup binds the service, and the
 * query, purchase and consume calls all go through the m_Service that its connection sets.
 * queryInventoryAsync runs both of its queries on the calling thread and fills one Inventory:
 * owned purchases page by page, then SKU details if asked. The purchase flow is split in two:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult later matches
 * that code and reports the parsed Purchase. Each failure becomes an IabResult that carries either
 * the store's code or one of the helper's negative codes.
 */
package com.Bravivel.InAppPurchaseHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3) for the purchases manager: setup,
 * inventory queries, the purchase flow and consumption of in-app products.
 */
public class IabHelper
{
	/**
	 * Log tag; LogDebug writes under it only while debug logging is enabled.
	 */
	static final String LOGNAME = "IabHelper";

	// Response codes of the store, and the helper's own (negative)
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also reported when the bind itself fails or the binder can't be turned into the service
	 * interface, not only when the store says so.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative so they can't collide with the store's;
	 * IabResult.isSuccess is true only for 0.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Sent as the API version on every service call.
	 */
	static final int API_VERSION = 3;
	/**
	 * Every query, purchase and consume here uses this one item type, so subscriptions are never
	 * seen.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key of the response code in the service's Bundles and in the purchase screen's result
	 * Intent.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Called from the ServiceConnection callback, or directly inside startSetup when the bind is
	 * refused.
	 */
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished( IabResult ao_Result );
	}

	/**
	 * Delivered through m_MainHandler, so it runs on the main thread.
	 */
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished( IabResult ao_Result, Inventory ao_Inventory );
	}

	/**
	 * The Purchase is null on every failure path.
	 */
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished( IabResult ao_Result, Purchase ao_Purchase );
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished( Purchase ao_Purchase, IabResult ao_Result );
	}

	/**
	 * The application context, so the helper holds no reference to an Activity.
	 */
	private Context m_Context;
	private boolean m_DebugLog = false;
	/**
	 * Null until the connection arrives, and again after a disconnect.
	 */
	private IInAppBillingService m_Service;
	private Handler m_MainHandler = new Handler( Looper.getMainLooper() );

	/**
	 * Describes at most one pending purchase flow; each new launch overwrites both fields.
	 */
	private int mi_PurchaseRequestCode;
	private OnIabPurchaseFinishedListener m_PurchaseListener;

	/**
	 * The key is not used: no signature is checked here, purchases hand theirs on to the game.
	 */
	public IabHelper( Context ao_Context, String ao_Key )
	{
		// Only the application context is kept.
		m_Context = ao_Context.getApplicationContext();
	}

	public void enableDebugLogging( boolean ab_Enable )
	{
		m_DebugLog = ab_Enable;
	}

	private void LogDebug( String ao_Message )
	{
		if ( m_DebugLog )
		{
			Log.d( LOGNAME, ao_Message );
		}
	}

	/** Binds the store's billing service and checks that it supports in-app products. */
	public void startSetup( final OnIabSetupFinishedListener ao_Listener )
	{
		LogDebug( "Starting in-app billing setup." );

		ServiceConnection oConnection = new ServiceConnection()
		{
			public void onServiceDisconnected( ComponentName ao_Name )
			{
				LogDebug( "Billing service disconnected." );
				// Later calls then have no service to use.
				m_Service = null;
			}

			public void onServiceConnected( ComponentName ao_Name, IBinder ao_Binder )
			{
				// The binder is wrapped as the billing interface; a null result is treated as no
				// billing on the device.
				m_Service = IInAppBillingService.Stub.asInterface( ao_Binder );

				if ( m_Service == null )
				{
					ao_Listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
					return;
				}

				try
				{
					// Any non-zero code from the store is passed through unchanged as the failed
					// setup result.
					int iResponse = m_Service.isBillingSupported( API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP );
					LogDebug( "Billing service connected, in-app billing support: " + iResponse );
					ao_Listener.onIabSetupFinished( new IabResult( iResponse, ( iResponse == BILLING_RESPONSE_RESULT_OK ) ? "Setup successful." : "In-app billing is not supported." ) );
				}
				catch ( RemoteException ao_Exception )
				{
					ao_Listener.onIabSetupFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing." ) );
				}
			}
		};

		// The action and the package together name the store's billing service explicitly, because
		// newer Android versions reject an implicit intent for bindService.
		Intent oServiceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		oServiceIntent.setPackage( "com.android.vending" );

		// When the bind is refused, the listener runs before startSetup returns and no connection
		// callback follows.
		if ( !m_Context.bindService( oServiceIntent, oConnection, Context.BIND_AUTO_CREATE ) )
		{
			ao_Listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
		}
	}

	/**
	 * Gathers every owned purchase and the details of the given SKUs; the listener is called on
	 * the main thread once this call has returned.
	 */
	public void queryInventoryAsync( boolean ab_QuerySkuDetails, List<String> ao_SkuList, final QueryInventoryFinishedListener ao_Listener )
	{
		// Shared by both queries. If the SKU-details query fails, the purchases that were already
		// added stay in it.
		final Inventory oInventory = new Inventory();
		IabResult oResult;

		try
		{
			oResult = QueryPurchases( oInventory );

			// SKU details are only requested once the owned purchases have been read successfully.
			if ( oResult.isSuccess() && ab_QuerySkuDetails )
			{
				oResult = QuerySkuDetails( ao_SkuList, oInventory );
			}
		}
		catch ( RemoteException ao_Exception )
		{
			oResult = new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory." );
		}
		catch ( JSONException ao_Exception )
		{
			oResult = new IabResult( IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory." );
		}

		LogDebug( "Inventory query finished: " + oResult );

		// Copied into a final local so that the Runnable can capture it.
		final IabResult oFinalResult = oResult;
		m_MainHandler.post( new Runnable()
		{
			public void run()
			{
				ao_Listener.onQueryInventoryFinished( oFinalResult, oInventory );
			}
		} );
	}

	private IabResult QueryPurchases( Inventory ao_Inventory ) throws RemoteException, JSONException
	{
		// A null token asks the service for the first page.
		String oContinuationToken = null;

		do
		{
			Bundle oOwnedItems = m_Service.getPurchases( API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, oContinuationToken );
			int iResponse = oOwnedItems.getInt( RESPONSE_CODE );

			if ( iResponse != BILLING_RESPONSE_RESULT_OK )
			{
				return new IabResult( iResponse, "Error refreshing inventory (querying owned items)." );
			}

			// The data and signature lists run in parallel: entry i of one belongs with entry i of
			// the other.
			ArrayList<String> oDataList = oOwnedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
			ArrayList<String> oSignatureList = oOwnedItems.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );

			for ( int iCmpt = 0; iCmpt < oDataList.size(); iCmpt++ )
			{
				// A purchase whose JSON does not parse throws JSONException and ends the whole
				// query as IABHELPER_BAD_RESPONSE.
				ao_Inventory.m_PurchaseList.add( new Purchase( oDataList.get( iCmpt ), oSignatureList.get( iCmpt ) ) );
			}

			// The loop stops when the token is missing or empty, so each page is read exactly
			// once.
			oContinuationToken = oOwnedItems.getString( "INAPP_CONTINUATION_TOKEN" );
		}
		while ( ( oContinuationToken != null ) && ( oContinuationToken.length() > 0 ) );

		return new IabResult( BILLING_RESPONSE_RESULT_OK, "Owned items queried." );
	}

	private IabResult QuerySkuDetails( List<String> ao_SkuList, Inventory ao_Inventory ) throws RemoteException, JSONException
	{
		Bundle oQuerySkus = new Bundle();
		// Copied into a new ArrayList because putStringArrayList only accepts an ArrayList.
		oQuerySkus.putStringArrayList( "ITEM_ID_LIST", new ArrayList<String>( ao_SkuList ) );
		Bundle oSkuDetails = m_Service.getSkuDetails( API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, oQuerySkus );
		int iResponse = oSkuDetails.getInt( RESPONSE_CODE );

		if ( iResponse != BILLING_RESPONSE_RESULT_OK )
		{
			return new IabResult( iResponse, "Error refreshing inventory (querying prices of items)." );
		}

		// Every returned entry is parsed into a SkuDetails; a malformed one aborts the query
		// through JSONException.
		for ( String oDetailsJSON : oSkuDetails.getStringArrayList( "DETAILS_LIST" ) )
		{
			ao_Inventory.m_SkuList.add( new SkuDetails( oDetailsJSON ) );
		}

		return new IabResult( BILLING_RESPONSE_RESULT_OK, "Item details queried." );
	}

	/**
	 * Opens the store's purchase screen for the SKU; its answer comes back through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow( Activity ao_Activity, String ao_Sku, int ai_RequestCode, OnIabPurchaseFinishedListener ao_Listener, String ao_Payload )
	{
		LogDebug( "Launching purchase flow for " + ao_Sku );

		try
		{
			// The payload is passed to the store with the buy request.
			Bundle oBuyIntentBundle = m_Service.getBuyIntent( API_VERSION, m_Context.getPackageName(), ao_Sku, ITEM_TYPE_INAPP, ao_Payload );
			int iResponse = oBuyIntentBundle.getInt( RESPONSE_CODE );

			if ( iResponse != BILLING_RESPONSE_RESULT_OK )
			{
				ao_Listener.onIabPurchaseFinished( new IabResult( iResponse, "Unable to buy item." ), null );
				return;
			}

			// The request code and listener are stored only after the store has accepted the
			// request, so a refused request leaves the earlier pending state as it was.
			PendingIntent oPendingIntent = oBuyIntentBundle.getParcelable( "BUY_INTENT" );
			mi_PurchaseRequestCode = ai_RequestCode;
			m_PurchaseListener = ao_Listener;
			// The purchase screen's answer comes back through the Activity's onActivityResult with
			// ai_RequestCode; flags and fill-in Intent are left empty.
			ao_Activity.startIntentSenderForResult( oPendingIntent.getIntentSender(), ai_RequestCode, new Intent(), 0, 0, 0 );
		}
		catch ( IntentSender.SendIntentException ao_Exception )
		{
			// Cleared so that a later result carrying the same request code is not reported a
			// second time for this failed launch.
			m_PurchaseListener = null;
			ao_Listener.onIabPurchaseFinished( new IabResult( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent." ), null );
		}
		catch ( RemoteException ao_Exception )
		{
			ao_Listener.onIabPurchaseFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow." ), null );
		}
	}

	/** Hands the purchase screen's answer to the purchase listener; false for another request. */
	public boolean handleActivityResult( int ai_RequestCode, int ai_ResultCode, Intent ao_Data )
	{
		// A result is also ignored once the pending flow has already reported, because the
		// listener is cleared then.
		if ( ( ai_RequestCode != mi_PurchaseRequestCode ) || ( m_PurchaseListener == null ) )
		{
			return false;
		}

		OnIabPurchaseFinishedListener oListener = m_PurchaseListener;
		// Cleared before the call so that each flow reports exactly once.
		m_PurchaseListener = null;

		// Null data counts as a bad response; a missing response extra is read as OK.
		int iResponse = ( ao_Data == null ) ? IABHELPER_BAD_RESPONSE : ao_Data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
		String oPurchaseData = ( ao_Data == null ) ? null : ao_Data.getStringExtra( INAPP_PURCHASE_DATA );
		LogDebug( "Purchase result code " + ai_ResultCode + ", response " + iResponse );

		// For example, a cancelled screen gives result code 0 with no response extra, so iResponse
		// is 0 and the reported code becomes IABHELPER_BAD_RESPONSE (-1002).
		if ( ( ai_ResultCode != Activity.RESULT_OK ) || ( iResponse != BILLING_RESPONSE_RESULT_OK ) || ( oPurchaseData == null ) )
		{
			oListener.onIabPurchaseFinished( new IabResult( ( iResponse != BILLING_RESPONSE_RESULT_OK ) ? iResponse : IABHELPER_BAD_RESPONSE, "Purchase not completed (result code " + ai_ResultCode + ")." ), null );
			return true;
		}

		try
		{
			// The signature is whatever extra came back; a missing one becomes null.
			Purchase oPurchase = new Purchase( oPurchaseData, ao_Data.getStringExtra( INAPP_DATA_SIGNATURE ) );
			oListener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Success." ), oPurchase );
		}
		catch ( JSONException ao_Exception )
		{
			oListener.onIabPurchaseFinished( new IabResult( IABHELPER_BAD_RESPONSE, "Failed to parse purchase data." ), null );
		}

		return true;
	}

	/** Consumes the purchase at the store, so that it can be bought again. */
	public void consume( Purchase ao_Purchase ) throws IabException
	{
		LogDebug( "Consuming " + ao_Purchase.getSku() );

		try
		{
			// Consumption is by the purchase's token; the call blocks until the service answers.
			int iResponse = m_Service.consumePurchase( API_VERSION, m_Context.getPackageName(), ao_Purchase.getToken() );

			if ( iResponse != BILLING_RESPONSE_RESULT_OK )
			{
				// A store refusal is thrown with the store's own code.
				throw new IabException( new IabResult( iResponse, "Error consuming " + ao_Purchase.getSku() + "." ) );
			}
		}
		catch ( RemoteException ao_Exception )
		{
			throw new IabException( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + ao_Purchase.getSku() + "." ) );
		}
	}
}

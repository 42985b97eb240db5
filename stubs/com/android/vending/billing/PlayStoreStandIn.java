// Stand-in for the Google Play store's in-app billing service, for tests and the example. Its
// catalog is a JSON object, SKU -> { "price_amount_micros", "price_currency_code", "title",
// "description" }. It answers unpaid: its purchase screen ends in a user cancel unless a test's
// own call to SetPays( true ) lets it pay. It signs nothing (empty signature).
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private Context m_Context;
	private JSONObject m_Catalog;
	/// Owned SKU -> purchase JSON, in purchase order.
	private Map<String, JSONObject> m_Owned = new LinkedHashMap<>();
	private boolean m_Pays = false;
	private int mi_BuyRequests = 0;

	public PlayStoreStandIn( Context ao_Context, JSONObject ao_Catalog )
	{
		m_Context = ao_Context;
		m_Catalog = ao_Catalog;
	}

	/** Only a test's own call lets the purchase screen pay. */
	public void SetPays( boolean ab_Pays )
	{
		m_Pays = ab_Pays;
	}

	@Override
	public int isBillingSupported( int ai_ApiVersion, String ao_PackageName, String ao_Type )
	{
		// Unlike the store, which also answers OK for the type "subs", this stub supports only
		// "inapp" at API version 3 or later.
		return ( ai_ApiVersion >= 3 && "inapp".equals( ao_Type ) ) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails( int ai_ApiVersion, String ao_PackageName, String ao_Type, Bundle ao_SkusBundle )
	{
		ArrayList<String> oSkuList = ao_SkusBundle.getStringArrayList( "ITEM_ID_LIST" );

		if ( oSkuList == null )
		{
			return Response( RESULT_DEVELOPER_ERROR );
		}

		ArrayList<String> oDetailsList = new ArrayList<>();

		try
		{
			for ( String oSku : oSkuList )
			{
				JSONObject oItem = m_Catalog.optJSONObject( oSku );

				if ( oItem != null )
				{
					long lMicros = oItem.getLong( "price_amount_micros" );
					String oCurrencyCode = oItem.getString( "price_currency_code" );
					NumberFormat oFormat = NumberFormat.getCurrencyInstance();
					oFormat.setCurrency( Currency.getInstance( oCurrencyCode ) );

					JSONObject oDetails = new JSONObject();
					oDetails.put( "productId", oSku );
					oDetails.put( "type", "inapp" );
					oDetails.put( "price", oFormat.format( lMicros / 1000000.0 ) );
					oDetails.put( "price_amount_micros", lMicros );
					oDetails.put( "price_currency_code", oCurrencyCode );
					oDetails.put( "title", oItem.optString( "title" ) );
					oDetails.put( "description", oItem.optString( "description" ) );
					oDetailsList.add( oDetails.toString() );
				}
			}
		}
		catch ( JSONException ao_Exception )
		{
			return Response( RESULT_DEVELOPER_ERROR );
		}

		Bundle oBundle = Response( RESULT_OK );
		oBundle.putStringArrayList( "DETAILS_LIST", oDetailsList );
		return oBundle;
	}

	@Override
	public Bundle getBuyIntent( int ai_ApiVersion, String ao_PackageName, String ao_Sku, String ao_Type, String ao_DeveloperPayload )
	{
		if ( !m_Catalog.has( ao_Sku ) )
		{
			return Response( RESULT_ITEM_UNAVAILABLE );
		}

		if ( m_Owned.containsKey( ao_Sku ) )
		{
			return Response( RESULT_ITEM_ALREADY_OWNED );
		}

		Intent oIntent = new Intent( "com.android.vending.billing.PURCHASE" );
		oIntent.putExtra( "sku", ao_Sku );
		oIntent.putExtra( "payload", ao_DeveloperPayload );
		oIntent.putExtra( "packageName", ao_PackageName );

		Bundle oBundle = Response( RESULT_OK );
		// The intent names no activity of the store, and nothing here answers it; a test answers
		// it itself through AnswerPurchaseScreen.
		oBundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( m_Context, ++mi_BuyRequests, oIntent, PendingIntent.FLAG_IMMUTABLE ) );
		return oBundle;
	}

	/**
	 * The purchase screen's answer to a buy Intent: a user cancel, or, once a test has set it to
	 * pay, the purchase, now owned.
	 */
	public Instrumentation.ActivityResult AnswerPurchaseScreen( Intent ao_BuyIntent )
	{
		Intent oData = new Intent();

		if ( !m_Pays )
		{
			oData.putExtra( "RESPONSE_CODE", RESULT_USER_CANCELED );
			return new Instrumentation.ActivityResult( Activity.RESULT_CANCELED, oData );
		}

		String oSku = ao_BuyIntent.getStringExtra( "sku" );
		JSONObject oPurchase = new JSONObject();

		try
		{
			oPurchase.put( "productId", oSku );
			oPurchase.put( "purchaseToken", UUID.randomUUID().toString() );
			oPurchase.put( "developerPayload", ao_BuyIntent.getStringExtra( "payload" ) );
			oPurchase.put( "packageName", ao_BuyIntent.getStringExtra( "packageName" ) );
			oPurchase.put( "purchaseTime", System.currentTimeMillis() );
			oPurchase.put( "purchaseState", 0 );
		}
		catch ( JSONException ao_Exception )
		{
			throw new IllegalStateException( ao_Exception );
		}

		m_Owned.put( oSku, oPurchase );
		oData.putExtra( "RESPONSE_CODE", RESULT_OK );
		oData.putExtra( "INAPP_PURCHASE_DATA", oPurchase.toString() );
		// The purchase has no orderId and an empty signature, while the store adds an order ID and
		// signs the data.
		oData.putExtra( "INAPP_DATA_SIGNATURE", "" );
		return new Instrumentation.ActivityResult( Activity.RESULT_OK, oData );
	}

	@Override
	public Bundle getPurchases( int ai_ApiVersion, String ao_PackageName, String ao_Type, String ao_ContinuationToken )
	{
		ArrayList<String> oItemList = new ArrayList<>();
		ArrayList<String> oDataList = new ArrayList<>();
		ArrayList<String> oSignatureList = new ArrayList<>();

		// The type and continuation token are ignored: every owned SKU comes back at once and
		// never with INAPP_CONTINUATION_TOKEN, while the store gives only the asked type and pages
		// long lists.
		for ( Map.Entry<String, JSONObject> oOwned : m_Owned.entrySet() )
		{
			oItemList.add( oOwned.getKey() );
			oDataList.add( oOwned.getValue().toString() );
			oSignatureList.add( "" );
		}

		Bundle oBundle = Response( RESULT_OK );
		oBundle.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", oItemList );
		oBundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", oDataList );
		oBundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", oSignatureList );
		return oBundle;
	}

	@Override
	public int consumePurchase( int ai_ApiVersion, String ao_PackageName, String ao_PurchaseToken )
	{
		for ( Map.Entry<String, JSONObject> oOwned : m_Owned.entrySet() )
		{
			if ( oOwned.getValue().optString( "purchaseToken" ).equals( ao_PurchaseToken ) )
			{
				m_Owned.remove( oOwned.getKey() );
				return RESULT_OK;
			}
		}

		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle Response( int ai_ResponseCode )
	{
		Bundle oBundle = new Bundle();
		oBundle.putInt( "RESPONSE_CODE", ai_ResponseCode );
		return oBundle;
	}
}

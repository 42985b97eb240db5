/*
 * Connects the game's purchase calls to an in-app billing helper (IabHelper) and reports every
 * outcome to a named Unity game object through MainActivity.SendUnityMessage. Init parses a JSON
 * product catalogue into three parallel lists and starts helper setup. Setup success starts an
 * inventory query that runs in batches, each callback starting the next batch until every SKU has
 * been covered. The final batch either publishes product details and queues owned consumables, or,
 * in restore mode, re-announces owned non-consumables. Purchases stay in m_AwaitingPurchases after
 * TransactionSuccess until FinishTransaction matches their token, so the game must finish each one
 * it receives.
 */
package com.Bravivel;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.Bravivel.InAppPurchaseHelper.IabException;
import com.Bravivel.InAppPurchaseHelper.IabHelper;
import com.Bravivel.InAppPurchaseHelper.IabResult;
import com.Bravivel.InAppPurchaseHelper.Inventory;
import com.Bravivel.InAppPurchaseHelper.Purchase;
import com.Bravivel.InAppPurchaseHelper.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is obtained through GetInstance. Init registers it with MainActivity so that
 * OnActivityResult receives the results of the purchase flow.
 */
public class PurchasesManager extends MainActivityCallback
{
	static final String LOGNAME = "PurchasesManager_GP";
	/**
	 * Request code passed to launchPurchaseFlow; OnActivityResult forwards only results carrying
	 * this code.
	 */
	static final int RC_REQUEST = 10001;

	/// Static instance.
	private static PurchasesManager mso_Instance = null;
	/**
	 * Maximum number of SKUs sent in one inventory query. QueryInventory takes up to this many,
	 * starting at mi_CurrentQueryingProductID.
	 */
	private static int msi_MaxQueryCount = 10;

	/// Name of the gameobject waiting for messages.
	private String m_GameObjectName = "";
	/**
	 * Selects which branch the last inventory callback takes. RestoreTransactions sets it, and it
	 * is cleared once the restore messages have been sent.
	 */
	private boolean m_RestoringProducts = false;
	/**
	 * Set by ProcessPendingTransactions so that FinishTransaction sends
	 * PendingTransactionCompleted when the awaiting list becomes empty.
	 */
	private boolean m_ProcessingPendingProducts = false;
	/**
	 * Becomes true only after a complete non-restore inventory pass succeeds. It gates purchase,
	 * restore and finish calls.
	 */
	private boolean m_Connected = false;

	/**
	 * Parallel lists filled by GenerateSKUList in JSON key order; index i of each list describes
	 * the same product.
	 */
	private ArrayList<String> m_WaitingProductNameList = null;
	private ArrayList<String> m_WaitingProductSKUList = null;
	private ArrayList<Boolean> m_WaitingProductConsumable = null;
	/**
	 * An empty string means no purchase flow is in progress; PurchaseProduct refuses to start
	 * while it is non-empty.
	 */
	private String m_CurrentTransactionSKU = "";
	/**
	 * Purchases already announced to the game but not yet finished. FinishTransaction removes them
	 * by token.
	 */
	private ArrayList<Purchase> m_AwaitingPurchases = null;
	/**
	 * Accumulates across the batches of one query pass and is set to null once the pass ends.
	 */
	private ArrayList<SkuDetails> m_QueriedDetailsList = null;
	private ArrayList<Purchase> m_QueriedPurchaseList = null;
	/**
	 * Index of the next SKU to query. mi_LastQueryingProductID holds the start index of the batch
	 * in flight, and both are reset to 0 before a pass.
	 */
	private int mi_CurrentQueryingProductID = 0;
	private int mi_LastQueryingProductID = 0;

	private IabHelper m_InAppBillingHelper;

	IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished( IabResult ao_Result, Inventory ao_Inventory )
		{
			MainActivity.GetInstance().Log( LOGNAME, "==> onQueryInventoryFinished()" );

			if ( m_InAppBillingHelper == null )
			{
				MainActivity.GetInstance().LogError( LOGNAME, "In-App Billing service was disposed while waiting for product information" );
				// Both failure branches send START followed at once by END, so the game sees an
				// empty product list instead of waiting forever.
				MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "START" );
				MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "END" );
			}
			else if ( ao_Result.isFailure() )
			{
				MainActivity.GetInstance().LogError( LOGNAME, "Failed to query product information: " + ao_Result );
				MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "START" );
				MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "END" );
			}
			else
			{
				// mi_LastQueryingProductID is 0 only for the first batch, so the result lists are
				// reset only then. Later batches append their details to them. For example, 23 SKUs
				// are queried as 0-10, 10-20 and 20-23, which gives three callbacks that fill the
				// same lists. Every batch holds all owned purchases, so they are taken from the
				// first only.
				if ( mi_LastQueryingProductID == 0 )
				{
					m_QueriedDetailsList = new ArrayList<>();
					m_QueriedPurchaseList = new ArrayList<>( ao_Inventory.getAllPurchases() );
				}

				for ( SkuDetails oSKU : ao_Inventory.getAllSkus() )
				{
					m_QueriedDetailsList.add( oSKU );
				}

				// When the next index has reached the list size, the batch just received was the
				// last one. Otherwise the else branch requests the next batch.
				if ( mi_CurrentQueryingProductID >= m_WaitingProductSKUList.size() )
				{
					if ( !m_RestoringProducts )   // Information request
					{
						// Owned consumable purchases are added to pending transactions
						for ( Purchase oPurchase : m_QueriedPurchaseList )
						{
							// Consumables that are owned but not yet consumed are queued, so the
							// game can deliver them through ProcessPendingTransactions before
							// finishing them.
							if ( IsProductConsumable( oPurchase.getSku() ) == true )
							{
								MainActivity.GetInstance().Log( LOGNAME, "==> Awaiting Purchase: " + oPurchase.getSku() );
								m_AwaitingPurchases.add( oPurchase );
							}
						}

						MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "START" );

						// Walks the requested SKU order rather than the returned order, so the
						// Name at the same index matches. Any SKU absent from the results is
						// reported as InvalidProductID.
						for ( int iProductCmpt = 0; iProductCmpt < m_WaitingProductSKUList.size(); iProductCmpt++ )
						{
							String oProductSKU = m_WaitingProductSKUList.get( iProductCmpt );
							SkuDetails oDetails = GetQueriedDetail( oProductSKU );

							if ( oDetails != null )
							{
								JSONObject oProductJSON = new JSONObject();

								try
								{
									MainActivity.GetInstance().Log( LOGNAME, "==> Valid SKU: " + oProductSKU );
									oProductJSON.put( "ID", oProductSKU );
									oProductJSON.put( "Name", m_WaitingProductNameList.get( iProductCmpt ) );
									oProductJSON.put( "Price", oDetails.getPrice() );
									oProductJSON.put( "Currency", oDetails.getCurrencySymbol() );
									oProductJSON.put( "CurrencyCode", oDetails.getCurrencyCode() );
									oProductJSON.put( "FormattedCurrency", oDetails.getFormattedPrice() );
									oProductJSON.put( "Description", oDetails.getDescription() );

									MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductInformation", oProductJSON.toString() );
								}
								catch ( JSONException ao_Exception )
								{
									MainActivity.GetInstance().LogError( LOGNAME, "QueryInventory JSON Exception: " + ao_Exception.getMessage() );
									MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "InvalidProductID", oProductSKU );
								}
							}
							else
							{
								MainActivity.GetInstance().LogError( LOGNAME, "'" + oProductSKU + "': unknown product" );
								MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "InvalidProductID", oProductSKU );
							}
						}

						MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "END" );

						// This is the only place m_Connected becomes true, so purchase, restore
						// and finish calls stay refused until the product list has been published
						// once.
						m_Connected = true;
					}
					else   // Restore Transactions
					{
						for ( Purchase oPurchase : m_QueriedPurchaseList )
						{
							// Only non-consumables are restored, each with Quantity 1. The keys
							// here (OS_Signature, OS_Data) differ from the ones
							// SignalUnityPurchase uses (Signature, Data).
							if ( IsProductConsumable( oPurchase.getSku() ) == false )
							{
								JSONObject oProductJSON = new JSONObject();

								try
								{
									MainActivity.GetInstance().Log( LOGNAME, "==> Restoring product: " + oPurchase.getSku() );
									oProductJSON.put( "ProductID", oPurchase.getSku() );
									oProductJSON.put( "Quantity", 1 );
									oProductJSON.put( "Receipt", oPurchase.getToken() );
									oProductJSON.put( "OS_Signature", oPurchase.getSignature() );
									oProductJSON.put( "OS_Data", oPurchase.getOriginalJson() );
								}
								catch ( JSONException ao_Exception )
								{
									MainActivity.GetInstance().LogError( LOGNAME, "JSON Exception while restoring products: " + ao_Exception.getMessage() );
								}

								// Sent even when a put failed; in that case the JSON holds only
								// the fields added before the exception.
								MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "RestoredTransaction", oProductJSON.toString() );
							}
						}

						MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "RestoreSuccess", "" );
						m_RestoringProducts = false;
						MainActivity.GetInstance().Log( LOGNAME, "==> Finished restoring transactions" );
					}

					// Resetting to null makes GetQueriedDetail return null until the next pass,
					// whose first batch creates fresh lists.
					m_QueriedDetailsList.clear();
					m_QueriedDetailsList = null;
					m_QueriedPurchaseList.clear();
					m_QueriedPurchaseList = null;
					MainActivity.GetInstance().Log( LOGNAME, "==> This was the last QueryInventory()" );
				}
				else   // We have other products to request from the SKU list
				{
					// Chains the next batch. QueryInventory reads the advanced index, so the
					// batches never overlap.
					QueryInventory();
				}
			}
		}
	};

	/**
	 * Linear search over the accumulated details. Returns null when no pass is active or the SKU
	 * was not returned.
	 */
	private SkuDetails GetQueriedDetail( String ao_SKU )
	{
		if ( m_QueriedDetailsList != null )
		{
			for ( SkuDetails oSKU : m_QueriedDetailsList )
			{
				if ( ao_SKU.equals( oSKU.getSku() ) )
				{
					return oSKU;
				}
			}
		}

		return null;
	}

	IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished( IabResult ao_Result, Purchase ao_Purchase )
		{
			if ( m_InAppBillingHelper == null )
			{
				MainActivity.GetInstance().LogError( LOGNAME, "In-App Billing service was disposed while purchasing a product" );
				MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "TransactionCancelled", m_CurrentTransactionSKU );
			}
			else if ( ao_Result.isFailure() )
			{
				MainActivity.GetInstance().LogError( LOGNAME, "Error purchasing: " + ao_Result );
				MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "TransactionCancelled", m_CurrentTransactionSKU );
			}
			else
			{
				// A successful purchase is announced and queued in one step; the game must later
				// call FinishTransaction with its token.
				SignalUnityPurchase( ao_Purchase, true );
			}

			// Cleared whatever the outcome, so a cancelled or failed flow does not block the next
			// PurchaseProduct call.
			m_CurrentTransactionSKU = "";
		}
	};

	/**
	 * Receipt and Token both carry the purchase token. Re-sends from the pending list pass false
	 * so the same purchase is not queued twice. The purchase is queued only after every put has
	 * succeeded, so on a JSONException it is neither queued nor announced.
	 */
	private void SignalUnityPurchase( Purchase ao_Purchase, boolean ab_AddToPending )
	{
		try
		{
			JSONObject oPurchaseJSON = new JSONObject();
			oPurchaseJSON.put( "ProductID", ao_Purchase.getSku() );
			oPurchaseJSON.put( "Quantity", 1 );
			oPurchaseJSON.put( "Receipt", ao_Purchase.getToken() );
			oPurchaseJSON.put( "Signature", ao_Purchase.getSignature() );
			oPurchaseJSON.put( "Payload", ao_Purchase.getDeveloperPayload() );
			oPurchaseJSON.put( "Data", ao_Purchase.getOriginalJson() );
			oPurchaseJSON.put( "Token", ao_Purchase.getToken() );

			if ( ab_AddToPending )
			{
				m_AwaitingPurchases.add( ao_Purchase );
			}

			MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "TransactionSuccess", oPurchaseJSON.toString() );
		}
		catch ( JSONException ao_Exception )
		{
			MainActivity.GetInstance().LogError( LOGNAME, "SignalUnity JSON Exception: " + ao_Exception.getMessage() );
		}
	}

	// Constructor.
	public PurchasesManager()
	{}

	/** Returns the static instance. */
	public static PurchasesManager GetInstance()
	{
		// Created on the first call and reused afterwards.
		if ( mso_Instance == null )
		{
			mso_Instance = new PurchasesManager();
		}

		return mso_Instance;
	}

	/** [C++ Binding] Initialize the PurchaseManager. */
	private boolean SarbaPurchaseManager_Init( String ao_ManagerObjName, String ao_ClientID, String ao_JSONProductIDList )
	{
		// Prevent initializing twice
		if ( m_InAppBillingHelper == null )
		{
			// A malformed catalogue makes Init return false before the helper is created, so a
			// later Init call can try again. Once the helper exists, further calls return true
			// without re-parsing.
			if ( !GenerateSKUList( ao_JSONProductIDList ) )
			{
				return false;
			}

			m_GameObjectName = ao_ManagerObjName;
			m_AwaitingPurchases = new ArrayList<>();

			m_InAppBillingHelper = new IabHelper( MainActivity.GetInstance(), ao_ClientID );
			m_InAppBillingHelper.enableDebugLogging( MainActivity.GetInstance().IsLoggingEnabled() );
			// Registration is needed for OnActivityResult to be called, which in turn forwards the
			// purchase result to the helper.
			MainActivity.GetInstance().RegisterCallback( this );

			m_InAppBillingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished( IabResult result )
				{
					if ( !result.isSuccess() )
					{
						MainActivity.GetInstance().LogError( LOGNAME, "Problem setting up in-app billing: " + result );
						MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "START" );
						MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "END" );
					}
					else
					{
						if ( m_InAppBillingHelper == null )
						{
							MainActivity.GetInstance().LogError( LOGNAME, "In-App Billing service was disposed while setting up helper" );
							MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "START" );
							MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewProductListState", "END" );
						}
						else
						{
							// Both indices restart at 0 so the first callback recognises the first
							// batch and creates new result lists.
							mi_LastQueryingProductID = mi_CurrentQueryingProductID = 0;
							QueryInventory();
						}
					}
				}
			} );
		}

		return true;
	}

	private void QueryInventory()
	{
		MainActivity.GetInstance().runOnUiThread( new Runnable()
		{
			public void run()
			{
				MainActivity.GetInstance().Log( LOGNAME, "==> QueryInventory()" );

				// The batch start is recorded before the loop advances the current index. For
				// example, with 23 SKUs the second run sets this value to 10 and moves the current
				// index to 20.
				mi_LastQueryingProductID = mi_CurrentQueryingProductID;

				ArrayList<String> oSKUList = new ArrayList<String>();

				for ( int iCmpt = 0; ( iCmpt < msi_MaxQueryCount ) && ( mi_CurrentQueryingProductID < m_WaitingProductSKUList.size() ); iCmpt++, mi_CurrentQueryingProductID++ )
				{
					oSKUList.add( m_WaitingProductSKUList.get( mi_CurrentQueryingProductID ) );
				}

				MainActivity.GetInstance().Log( LOGNAME, "==> QueryInventory from " + Integer.toString( mi_LastQueryingProductID ) + " to " + Integer.toString( mi_CurrentQueryingProductID ) );
				// Requests details for this batch only; the shared listener accumulates results
				// and decides whether to query again.
				m_InAppBillingHelper.queryInventoryAsync( true, oSKUList, m_GotInventoryListener );
			}
		} );
	}

	/**
	 * Expects a JSON object whose values are objects holding ID, Name and Consumable. A missing
	 * key or wrong type throws JSONException, which returns false and leaves the lists partly
	 * filled. Duplicate IDs are all kept, and lookups use the first match.
	 */
	private boolean GenerateSKUList( String ao_JSONProductList )
	{
		m_WaitingProductNameList = new ArrayList<>();
		m_WaitingProductSKUList = new ArrayList<>();
		m_WaitingProductConsumable = new ArrayList<>();

		try
		{
			JSONObject oJSONObject = new JSONObject( ao_JSONProductList );
			Iterator<String> oIt = oJSONObject.keys();

			Set<String> oProductIDList = new HashSet<String>();

			while ( oIt.hasNext() )
			{
				JSONObject oProductObject = oJSONObject.getJSONObject( oIt.next() );
				oProductIDList.add( oProductObject.getString( "ID" ) );
				m_WaitingProductNameList.add( oProductObject.getString( "Name" ) );
				m_WaitingProductSKUList.add( oProductObject.getString( "ID" ) );
				m_WaitingProductConsumable.add( oProductObject.getBoolean( "Consumable" ) );
			}

			return true;
		}
		catch ( JSONException ao_Exception )
		{
			MainActivity.GetInstance().LogError( LOGNAME, "GenerateSKU JSON Exception: " + ao_Exception.getMessage() );
		}

		return false;
	}

	/** [C++ Binding] Is the feature enabled. */
	private boolean SarbaPurchaseManager_IsEnabled()
	{
		// IsEnabled and IsLoggedIn both report m_Connected; neither checks the helper itself.
		return m_Connected;
	}

	/** [C++ Binding] Disconnecting is not supported; always returns false. */
	private boolean SarbaPurchaseManager_Disconnect()
	{
		return false;
	}

	/** [C++ Binding] Check if user is logged in. */
	private boolean SarbaPurchaseManager_IsLoggedIn()
	{
		return m_Connected;
	}

	/** [C++ Binding] Restores all previous purchases. */
	private boolean SarbaPurchaseManager_RestoreTransactions()
	{
		MainActivity.GetInstance().Log( LOGNAME, "==> RestoreTransactions()" );

		// Restore is refused until connected and while any announced purchase is still waiting to
		// be finished.
		if ( !SarbaPurchaseManager_IsEnabled() || SarbaPurchaseManager_HasPendingTransactions() )
		{
			return false;
		}

		// Restore reruns the whole batched query from index 0; the flag routes the last callback
		// to the restore branch.
		m_RestoringProducts = true;
		mi_LastQueryingProductID = mi_CurrentQueryingProductID = 0;
		QueryInventory();

		return true;
	}

	/** [C++ Binding] Initiate a product purchase. */
	private boolean SarbaPurchaseManager_PurchaseProduct( String ao_ProductID, int ai_Quantity )
	{
		MainActivity.GetInstance().Log( LOGNAME, "==> PurchaseProduct( " + ao_ProductID + ", " + Integer.toString( ai_Quantity ) + " )" );

		// check for initialization and pending transaction
		if ( !SarbaPurchaseManager_IsEnabled() || ( m_CurrentTransactionSKU.length() != 0 ) )
		{
			return false;
		}

		m_CurrentTransactionSKU = ao_ProductID;
		// Passes an empty developer payload, so the Payload field later sent to the game comes
		// from whatever the purchase reports.
		m_InAppBillingHelper.launchPurchaseFlow( MainActivity.GetInstance(), ao_ProductID, RC_REQUEST, m_PurchaseFinishedListener, "" );
		return true;
	}

	/** [C++ Binding] Are there any pending product transactions. */
	private boolean SarbaPurchaseManager_HasPendingTransactions()
	{
		return ( m_AwaitingPurchases.size() > 0 );
	}

	/** [C++ Binding] Process pending product transactions. */
	private boolean SarbaPurchaseManager_ProcessPendingTransactions()
	{
		MainActivity.GetInstance().Log( LOGNAME, "==> ProcessPendingTransactions()" );

		if ( m_AwaitingPurchases.size() > 0 )
		{
			m_ProcessingPendingProducts = true;

			// Re-sends TransactionSuccess for each queued purchase without changing the list;
			// entries leave it only through FinishTransaction.
			for ( int iCmpt = 0; iCmpt < m_AwaitingPurchases.size(); iCmpt++ )
			{
				SignalUnityPurchase( m_AwaitingPurchases.get( iCmpt ), false );
			}

			return true;
		}

		return false;
	}

	/** [C++ Binding] Finishing a product transaction (consumables). */
	private boolean SarbaPurchaseManager_FinishTransaction( String ao_Receipt )
	{
		MainActivity.GetInstance().Log( LOGNAME, "==> FinishTransaction()" );

		if ( !SarbaPurchaseManager_IsEnabled() )
		{
			return false;
		}

		// The first purchase whose token equals the receipt is handled. Removing it by index is
		// fine because the method returns right after.
		for ( int iCmpt = 0; iCmpt < m_AwaitingPurchases.size(); iCmpt++ )
		{
			Purchase oPurchase = m_AwaitingPurchases.get( iCmpt );

			if ( oPurchase.getToken().equals( ao_Receipt ) )
			{
				m_AwaitingPurchases.remove( iCmpt );

				if ( IsProductConsumable( oPurchase.getSku() ) )
				{
					// Consume the purchase now
					try
					{
						// Consumption runs synchronously. On IabException the error is only
						// logged, but the purchase has already been removed and true is still
						// returned.
						m_InAppBillingHelper.consume( oPurchase );
					}
					catch ( IabException ao_Exception )
					{
						MainActivity.GetInstance().LogError( LOGNAME, "Error while consuming: "+ao_Exception.getMessage() );
					}
				}

				// Pending transactions has been processed
				if ( m_ProcessingPendingProducts && ( m_AwaitingPurchases.size() == 0 ) )
				{
					m_ProcessingPendingProducts = false;
					MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "PendingTransactionCompleted", "" );
				}

				return true;
			}
		}

		MainActivity.GetInstance().LogError( LOGNAME, "Cannot finish transaction... '" + ao_Receipt + "' not found" );
		return false;
	}

	@Override
	public void OnActivityResult( int ai_RequestCode, int ai_ResultCode, Intent ao_Data )
	{
		// Results with other request codes are ignored here.
		if ( ai_RequestCode == RC_REQUEST )
		{
			m_InAppBillingHelper.handleActivityResult( ai_RequestCode, ai_ResultCode, ao_Data );
		}
	}

	/**
	 * Looks the SKU up in the catalogue. An unknown SKU counts as non-consumable, so it is
	 * restored but never queued at startup.
	 */
	private boolean IsProductConsumable( String ao_ProductSKU )
	{
		boolean bConsumable = false;

		for ( int iCmpt = 0; iCmpt < m_WaitingProductSKUList.size(); iCmpt++ )
		{
			if ( m_WaitingProductSKUList.get( iCmpt ).equals( ao_ProductSKU ) )
			{
				bConsumable = m_WaitingProductConsumable.get( iCmpt );
				break;
			}
		}

		return bConsumable;
	}

	IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished( Purchase ao_Purchase, IabResult ao_Result )
		{
			if ( m_InAppBillingHelper == null )
			{
				MainActivity.GetInstance().LogError( LOGNAME, "In-App Billing service was disposed while consuming a product" );
			}
		}
	};

	private String SarbaPurchaseManager_GetLocaleCountry()
	{
		TelephonyManager oTM = (TelephonyManager)MainActivity.GetInstance().getSystemService( Context.TELEPHONY_SERVICE );
		String oCountryCode;

		// Prefers the SIM's country ISO code and falls back to the default locale's country when
		// there is no telephony service or the SIM code is null or empty.
		if ( ( oTM != null ) && ( ( oCountryCode = oTM.getSimCountryIso() ) != null ) && ( oCountryCode.length() > 0 ) )
		{
			// Cell phone network reports country
			return oCountryCode;
		}

		// No SIM card present, check for local settings
		return Locale.getDefault().getCountry();
	}
}

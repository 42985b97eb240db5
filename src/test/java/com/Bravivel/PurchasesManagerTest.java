/*
 * Tests PurchasesManager against a billing service that the shadowed application binds in place of
 * the store. setUp clears the singleton, builds a MainActivity and binds the store's billing
 * intent to m_Store, which serves CATALOG. Each call drains the main looper, so inventory results
 * posted by IabHelper have arrived before any assertion. Messages() clears the log after reading
 * it, so each check sees only what happened since the previous read.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayStoreStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Calls the SarbaPurchaseManager_ bindings by reflection, as the game's native code does through JNI. */
@RunWith( RobolectricTestRunner.class )
public class PurchasesManagerTest
{
	/**
	 * The store's catalog keyed by SKU, with prices in micros: 990000 becomes the 0.99 that Init
	 * reports for coins.
	 */
	static final String CATALOG = "{ \"coins\": { \"price_amount_micros\": 990000, \"price_currency_code\": \"USD\", \"title\": \"Coins\", \"description\": \"A bag of coins\" },"
			+ " \"noads\": { \"price_amount_micros\": 2990000, \"price_currency_code\": \"USD\", \"title\": \"No ads\", \"description\": \"Removes the ads\" } }";
	/**
	 * The game's product list; coins is consumable and noads is not, which decides what pending
	 * and restore report.
	 */
	static final String PRODUCTS = "{ \"coins\": { \"ID\": \"coins\", \"Name\": \"Coins\", \"Consumable\": true },"
			+ " \"noads\": { \"ID\": \"noads\", \"Name\": \"No ads\", \"Consumable\": false } }";

	private MainActivity m_Activity;
	private PlayStoreStandIn m_Store;

	@Before
	public void setUp() throws Exception
	{
		// Resets the singleton, so no state from an earlier test survives into GetInstance.
		Field oInstance = PurchasesManager.class.getDeclaredField( "mso_Instance" );
		oInstance.setAccessible( true );
		oInstance.set( null, null );

		m_Activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Application oApplication = RuntimeEnvironment.getApplication();
		m_Store = new PlayStoreStandIn( oApplication, new JSONObject( CATALOG ) );
		// Same action and package as IabHelper.startSetup's intent, so its bind resolves to
		// m_Store.
		Intent oBind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		shadowOf( oApplication ).setComponentNameAndServiceForBindServiceForIntent( oBind, new ComponentName( "com.android.vending", "InAppBillingService" ), m_Store );
		// Drops the logs from the activity's setup.
		ShadowLog.clear();
	}

	private Object Call( String ao_Binding, Object... ao_Args ) throws Exception
	{
		// Matched by name only, so the first declared method with that name is taken.
		for ( Method oMethod : PurchasesManager.class.getDeclaredMethods() )
		{
			if ( oMethod.getName().equals( "SarbaPurchaseManager_" + ao_Binding ) )
			{
				oMethod.setAccessible( true );
				// Arguments must match the parameter types once unboxed; the int 1 is passed
				// boxed.
				Object oResult = oMethod.invoke( PurchasesManager.GetInstance(), ao_Args );
				// Runs the main-thread callbacks the call posted before the result is returned.
				shadowOf( Looper.getMainLooper() ).idle();
				return oResult;
			}
		}
		throw new NoSuchMethodException( ao_Binding );
	}

	/** The game's messages, "<gameObject> <method> <parameter>", from the UnityPlayer stand-in's log. */
	private static List<String> Messages()
	{
		List<String> oMessages = new ArrayList<>();
		for ( ShadowLog.LogItem oItem : ShadowLog.getLogsForTag( "UnityPlayer" ) )
		{
			oMessages.add( oItem.msg );
		}
		ShadowLog.clear();
		return oMessages;
	}

	/** The store's purchase screen answers the last purchase, which Android hands to the activity. */
	private void AnswerPurchaseScreen()
	{
		// The buy intent that the purchase flow started from the activity.
		Intent oBuyIntent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		Instrumentation.ActivityResult oResult = m_Store.AnswerPurchaseScreen( oBuyIntent );
		// Uses RC_REQUEST as the request code, so IabHelper recognises the answer as its pending
		// flow.
		m_Activity.onActivityResult( PurchasesManager.RC_REQUEST, oResult.getResultCode(), oResult.getResultData() );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The store owns the SKU before the game starts, as from an earlier run. */
	private void Own( String ao_Sku )
	{
		m_Store.SetPays( true );
		// Answers the store directly, with no flow and no activity, so the SKU is owned before
		// Init runs.
		m_Store.AnswerPurchaseScreen( new Intent().putExtra( "sku", ao_Sku ) );
		// Later flows are cancelled again unless a test turns paying on.
		m_Store.SetPays( false );
	}

	private static String Receipt( String ao_Message ) throws Exception
	{
		// The JSON starts at the first '{' after the game object and method names.
		return new JSONObject( ao_Message.substring( ao_Message.indexOf( '{' ) ) ).getString( "Receipt" );
	}

	@Test
	public void initSendsTheProductList() throws Exception
	{
		// Malformed product JSON makes Init return false and send nothing.
		assertEquals( false, Call( "Init", "Shop", "key", "{ not json" ) );
		assertEquals( Arrays.asList(), Messages() );

		// Adds gold, which is in PRODUCTS but missing from CATALOG; only the final " } }" matches
		// the replaced text.
		String oProducts = PRODUCTS.replace( " } }", " }, \"gold\": { \"ID\": \"gold\", \"Name\": \"Gold\", \"Consumable\": true } }" );
		assertEquals( true, Call( "Init", "Shop", "key", oProducts ) );
		List<String> oMessages = Messages();
		// Five messages: START, two product entries, one invalid ID and END.
		assertEquals( 5, oMessages.size() );
		assertEquals( "Shop NewProductListState START", oMessages.get( 0 ) );
		// USD is shown with the "$" symbol and 990000 micros with the price 0.99.
		assertEquals( "Shop NewProductInformation {\"ID\":\"coins\",\"Name\":\"Coins\",\"Price\":0.99,\"Currency\":\"$\",\"CurrencyCode\":\"USD\","
				+ "\"FormattedCurrency\":\"$0.99\",\"Description\":\"A bag of coins\"}", oMessages.get( 1 ) );
		assertTrue( oMessages.get( 2 ).startsWith( "Shop NewProductInformation {\"ID\":\"noads\"" ) );
		assertEquals( "Shop InvalidProductID gold", oMessages.get( 3 ) );
		assertEquals( "Shop NewProductListState END", oMessages.get( 4 ) );
		// Init registers the manager as a callback, so the activity's results reach it.
		assertTrue( MainActivity.GetInstance().IsCallbackRegistered( PurchasesManager.GetInstance() ) );
	}

	@Test
	public void moreThanTenProductsQueueAnOwnedConsumableOnce() throws Exception
	{
		Own( "coins" );
		// Drops the final brace so that more products can be appended.
		StringBuilder oProducts = new StringBuilder( PRODUCTS.substring( 0, PRODUCTS.length() - 1 ) );
		for ( int iCmpt = 0; iCmpt < 10; iCmpt++ )
		{
			oProducts.append( ", \"p" + iCmpt + "\": { \"ID\": \"p" + iCmpt + "\", \"Name\": \"P\", \"Consumable\": true }" );
		}
		Call( "Init", "Shop", "key", oProducts + " }" );
		List<String> oMessages = Messages();
		// 12 products give START, 2 product entries, 10 invalid IDs (p0 to p9 are missing from
		// CATALOG) and END, 14 in all.
		assertEquals( 14, oMessages.size() );
		assertEquals( "Shop NewProductListState END", oMessages.get( 13 ) );

		assertEquals( true, Call( "HasPendingTransactions" ) );
		assertEquals( true, Call( "ProcessPendingTransactions" ) );
		oMessages = Messages();
		// The owned coins is reported only once.
		assertEquals( 1, oMessages.size() );
		assertTrue( oMessages.get( 0 ).startsWith( "Shop TransactionSuccess {\"ProductID\":\"coins\"" ) );
	}

	@Test
	public void connectedOnceTheProductListIsIn() throws Exception
	{
		assertEquals( false, Call( "IsEnabled" ) );
		assertEquals( false, Call( "IsLoggedIn" ) );
		// With logging disabled, nothing appears under the IabHelper tag.
		m_Activity.EnableLogging( false );
		Call( "Init", "Shop", "key", PRODUCTS );
		assertTrue( ShadowLog.getLogsForTag( "IabHelper" ).isEmpty() );
		assertEquals( true, Call( "IsEnabled" ) );
		assertEquals( true, Call( "IsLoggedIn" ) );
		// Disconnect answers false.
		assertEquals( false, Call( "Disconnect" ) );
	}

	@Test
	public void initWithoutTheStoreSendsAnEmptyListAndStaysDisconnected() throws Exception
	{
		// Makes bindService fail, so setup fails before Init returns, yet Init still returns true.
		shadowOf( RuntimeEnvironment.getApplication() ).declareActionUnbindable( "com.android.vending.billing.InAppBillingService.BIND" );
		assertEquals( true, Call( "Init", "Shop", "key", PRODUCTS ) );
		assertEquals( Arrays.asList( "Shop NewProductListState START", "Shop NewProductListState END" ), Messages() );
		assertEquals( false, Call( "IsEnabled" ) );
	}

	@Test
	public void purchaseEndsInCancelUnlessPaid() throws Exception
	{
		// Before Init, a purchase is refused.
		assertEquals( false, Call( "PurchaseProduct", "coins", 1 ) );
		Call( "Init", "Shop", "key", PRODUCTS );
		Messages();

		assertEquals( true, Call( "PurchaseProduct", "coins", 1 ) );
		// A second purchase is refused while the first is still waiting for the store.
		assertEquals( false, Call( "PurchaseProduct", "noads", 1 ) );
		// The store isn't paying, so the flow ends as a cancellation.
		AnswerPurchaseScreen();
		assertEquals( Arrays.asList( "Shop TransactionCancelled coins" ), Messages() );

		assertEquals( true, Call( "PurchaseProduct", "gold", 1 ) );
		// A SKU missing from CATALOG is cancelled at once, with no purchase screen.
		assertEquals( Arrays.asList( "Shop TransactionCancelled gold" ), Messages() );

		m_Store.SetPays( true );
		assertEquals( true, Call( "PurchaseProduct", "coins", 1 ) );
		AnswerPurchaseScreen();
		List<String> oMessages = Messages();
		assertEquals( 1, oMessages.size() );
		JSONObject oPurchase = new JSONObject( oMessages.get( 0 ).substring( "Shop TransactionSuccess ".length() ) );
		assertEquals( "coins", oPurchase.getString( "ProductID" ) );
		// The store gives no signature, which is passed on as an empty string.
		assertEquals( "", oPurchase.getString( "Signature" ) );
		assertEquals( "coins", new JSONObject( oPurchase.getString( "Data" ) ).getString( "productId" ) );
		// A paid consumable stays pending until FinishTransaction.
		assertEquals( true, Call( "HasPendingTransactions" ) );
	}

	@Test
	public void finishTransactionConsumesAtTheStore() throws Exception
	{
		Call( "Init", "Shop", "key", PRODUCTS );
		Messages();
		m_Store.SetPays( true );
		Call( "PurchaseProduct", "coins", 1 );
		AnswerPurchaseScreen();
		String oReceipt = Receipt( Messages().get( 0 ) );

		// An unknown receipt is refused and the store still lists the purchase.
		assertEquals( false, Call( "FinishTransaction", "no-such-receipt" ) );
		assertEquals( 1, m_Store.getPurchases( 3, "com.Bravivel", "inapp", null ).getStringArrayList( "INAPP_PURCHASE_DATA_LIST" ).size() );
		assertEquals( true, Call( "FinishTransaction", oReceipt ) );
		assertEquals( false, Call( "HasPendingTransactions" ) );
		// Finishing consumed the purchase at the store, so a repeat of the same receipt fails.
		assertEquals( 0, m_Store.getPurchases( 3, "com.Bravivel", "inapp", null ).getStringArrayList( "INAPP_PURCHASE_DATA_LIST" ).size() );
		assertEquals( false, Call( "FinishTransaction", oReceipt ) );
	}

	@Test
	public void pendingTransactionsReplayUntilFinished() throws Exception
	{
		Own( "coins" );
		Call( "Init", "Shop", "key", PRODUCTS );
		Messages();

		assertEquals( true, Call( "ProcessPendingTransactions" ) );
		List<String> oMessages = Messages();
		assertEquals( 1, oMessages.size() );
		assertEquals( true, Call( "FinishTransaction", Receipt( oMessages.get( 0 ) ) ) );
		// Finishing a replayed transaction sends an empty PendingTransactionCompleted.
		assertEquals( Arrays.asList( "Shop PendingTransactionCompleted " ), Messages() );
		assertEquals( false, Call( "HasPendingTransactions" ) );
		assertEquals( false, Call( "ProcessPendingTransactions" ) );
	}

	@Test
	public void restoreReportsOwnedNonConsumables() throws Exception
	{
		assertEquals( false, Call( "RestoreTransactions" ) );
		Own( "coins" );
		Own( "noads" );
		Call( "Init", "Shop", "key", PRODUCTS );
		Messages();

		// Restore answers false while the owned coins is unfinished, and true once it has been
		// finished.
		assertEquals( false, Call( "RestoreTransactions" ) );
		Call( "ProcessPendingTransactions" );
		Call( "FinishTransaction", Receipt( Messages().get( 0 ) ) );
		Messages();

		assertEquals( true, Call( "RestoreTransactions" ) );
		List<String> oMessages = Messages();
		// Only the non-consumable noads is restored, followed by RestoreSuccess.
		assertEquals( 2, oMessages.size() );
		JSONObject oRestored = new JSONObject( oMessages.get( 0 ).substring( "Shop RestoredTransaction ".length() ) );
		assertEquals( "noads", oRestored.getString( "ProductID" ) );
		assertEquals( "Shop RestoreSuccess ", oMessages.get( 1 ) );
	}

	@Test
	public void localeCountryPrefersTheSim() throws Exception
	{
		TelephonyManager oTelephony = (TelephonyManager)m_Activity.getSystemService( Context.TELEPHONY_SERVICE );
		shadowOf( oTelephony ).setSimCountryIso( "fr" );
		// The SIM's country is returned as given, in lower case.
		assertEquals( "fr", Call( "GetLocaleCountry" ) );

		shadowOf( oTelephony ).setSimCountryIso( "" );
		Locale.setDefault( Locale.GERMANY );
		// With no SIM country, the default locale's country is used.
		assertEquals( "DE", Call( "GetLocaleCountry" ) );
	}
}

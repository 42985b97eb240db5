/*
 * Parses one store details entry into fields. The price is kept in micro-units and is only
 * converted when it is read, for example 990000 micros to 0.99.
 */
package com.Bravivel.InAppPurchaseHelper;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails
{
	private String m_Sku;
	private long ml_PriceMicros;
	private String m_CurrencyCode;
	private String m_FormattedPrice;
	private String m_Description;

	public SkuDetails( String ao_JsonSkuDetails ) throws JSONException
	{
		JSONObject oJSON = new JSONObject( ao_JsonSkuDetails );
		m_Sku = oJSON.optString( "productId" );
		// A missing price becomes 0.
		ml_PriceMicros = oJSON.optLong( "price_amount_micros" );
		// A missing code becomes an empty string, on which getCurrencySymbol throws
		// IllegalArgumentException from Currency.getInstance.
		m_CurrencyCode = oJSON.optString( "price_currency_code" );
		m_FormattedPrice = oJSON.optString( "price" );
		m_Description = oJSON.optString( "description" );
	}

	public String getSku() { return m_Sku; }
	/** The price as a number, from the store's micro-units. */
	public double getPrice() { return ml_PriceMicros / 1000000.0; }
	public String getCurrencyCode() { return m_CurrencyCode; }
	/**
	 * The symbol comes from the default locale's view of the currency, so "USD" may render as "$".
	 */
	public String getCurrencySymbol() { return Currency.getInstance( m_CurrencyCode ).getSymbol(); }
	public String getFormattedPrice() { return m_FormattedPrice; }
	public String getDescription() { return m_Description; }
}

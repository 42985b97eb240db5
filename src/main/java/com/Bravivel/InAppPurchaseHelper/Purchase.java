/*
 * Parses the store's purchase JSON once in its constructor and keeps both the raw string and the
 * signature. Fields that are missing from the JSON read as empty strings, because optString is
 * used.
 */
package com.Bravivel.InAppPurchaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: its purchase JSON and the store's signature of it. */
public class Purchase
{
	private String m_Sku;
	private String m_Token;
	private String m_DeveloperPayload;
	private String m_OriginalJson;
	private String m_Signature;

	public Purchase( String ao_JsonPurchaseInfo, String ao_Signature ) throws JSONException
	{
		// Malformed JSON throws JSONException, which callers map to a bad-response result.
		JSONObject oJSON = new JSONObject( ao_JsonPurchaseInfo );
		m_Sku = oJSON.optString( "productId" );
		m_Token = oJSON.optString( "purchaseToken" );
		m_DeveloperPayload = oJSON.optString( "developerPayload" );
		// The exact string is kept because a signature covers the original bytes, not a
		// re-serialised form.
		m_OriginalJson = ao_JsonPurchaseInfo;
		m_Signature = ao_Signature;
	}

	public String getSku() { return m_Sku; }
	public String getToken() { return m_Token; }
	public String getDeveloperPayload() { return m_DeveloperPayload; }
	public String getOriginalJson() { return m_OriginalJson; }
	public String getSignature() { return m_Signature; }
}

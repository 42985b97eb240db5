package com.Bravivel.InAppPurchaseHelper;

/**
 * Outcome of a billing operation: the store's response code (0 is success, negative codes are the
 * helper's own) and a message.
 */
public class IabResult
{
	private int mi_Response;
	private String m_Message;

	public IabResult( int ai_Response, String ao_Message )
	{
		mi_Response = ai_Response;
		m_Message = ao_Message;
	}

	public boolean isSuccess()
	{
		// Only code 0 is success; every store error and every negative helper code is a failure.
		return ( mi_Response == IabHelper.BILLING_RESPONSE_RESULT_OK );
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_Message + " (response: " + mi_Response + ")";
	}
}

package com.Bravivel.InAppPurchaseHelper;

/** Thrown by a synchronous billing operation that failed; the message is the result's. */
public class IabException extends Exception
{
	public IabException( IabResult ao_Result )
	{
		// The message is IabResult.toString, so it carries the response code as well as the text.
		super( ao_Result.toString() );
	}
}

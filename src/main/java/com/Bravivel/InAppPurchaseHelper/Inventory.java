package com.Bravivel.InAppPurchaseHelper;

import java.util.ArrayList;
import java.util.List;

/** What one inventory query gathered: the details of the SKUs asked for and every owned purchase. */
public class Inventory
{
	final List<SkuDetails> m_SkuList = new ArrayList<>();
	final List<Purchase> m_PurchaseList = new ArrayList<>();

	/**
	 * The live lists are returned, not copies, and IabHelper fills them in place.
	 */
	public List<SkuDetails> getAllSkus()
	{
		return m_SkuList;
	}

	public List<Purchase> getAllPurchases()
	{
		return m_PurchaseList;
	}
}

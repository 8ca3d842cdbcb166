/*
 * Bridges a Unity game to the in-app billing helper. Its static methods set up the helper and
 * start purchases, and they report each outcome as a message to the Unity object MyketListener.
 * Init must run first, because it stores the current Unity activity and the helper that Buy and
 * MyketActivity depend on. After setup succeeds, the inventory is queried and all owned purchases
 * are consumed, and each one is reported as a recovered or failed buy. Buy hands the purchase
 * itself to MyketActivity, which reports success through OnPurchaseSuccess.
 */
package com.ralrerex.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import com.AlnoVik.myketplugin.util.IabHelper;
import com.AlnoVik.myketplugin.util.IabResult;
import com.AlnoVik.myketplugin.util.Inventory;
import com.AlnoVik.myketplugin.util.Purchase;

public class RalreRex
{
	public static final String DebugTag = "Unity"; 
	private static Activity gameActivity;
	/**
	 * This field is shared with MyketActivity and stays null until Init runs.
	 */
	public static IabHelper helper = null;
	
	public static void Init(String Base64EncodedPublicKey)
	{
		gameActivity= UnityPlayer.currentActivity;
		helper = new IabHelper(gameActivity, Base64EncodedPublicKey);
		
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isFailure())
				{
					CallUnityFunction("OnInitSuccess", "");
					QueryInventory();
				}
				else
					CallUnityFunction("OnInitFail",result.getMessage());
			}
		});
	}
	
	public static void Log(String LogMessage)
	{
		Log.i(DebugTag, LogMessage);
	}
	
	public static void Buy(String SKU, String developerPayLoad, boolean Consumable)
	{
		// These extra keys must match the ones MyketActivity reads in onCreate.
		Intent buyIntent = new Intent(gameActivity, MyketActivity.class);
		buyIntent.putExtra("OPERATION", "PURCHASE");
		buyIntent.putExtra("SKU", SKU);
		buyIntent.putExtra("PayLoad", developerPayLoad);
		buyIntent.putExtra("Consumable", Consumable);
		gameActivity.startActivityForResult(buyIntent, 8586);	
	}
	
	private static IabHelper.QueryInventoryFinishedListener OnInventory = new IabHelper.QueryInventoryFinishedListener()
	{		
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if (!result.isSuccess())
			{
				Log("Inventory Query Failed: "+result);
				CallUnityFunction("OnInventoryQueryFailed", result.toString());
			}
			else
			{
				if (inv.HasAnything())
				{
					// The item count is sent to Unity first, and then every owned purchase is
					// consumed in one batch.
					CallUnityFunction("OnQueryItem", Integer.toString(inv.Count()));
					List<Purchase> purchases = inv.getAllPurchases();
					helper.consumeAsync(purchases, OnMultiConsumeFinished);
				}
				else
					CallUnityFunction("OnQueryItem", Integer.toString(0));
			}				
		}
	};
	
	private static IabHelper.OnConsumeMultiFinishedListener OnMultiConsumeFinished = new IabHelper.OnConsumeMultiFinishedListener()
	{
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
		{
			IabResult result;
			Purchase purchase;
			// This relies on results holding one entry per purchase, in the same order. Each
			// purchase's original JSON goes to Unity tagged as a success or a failure.
			int size =  purchases.size();
			for (int i=0; i<size; i++)
			{
				result = results.get(i);
				purchase = purchases.get(i);
				if (result.isSuccess())
					CallUnityFunction("OnRecoveryBuySuccess", purchase.getOriginalJson());
				else					
					CallUnityFunction("OnRecoveryBuyFailed", purchase.getOriginalJson());
			}
		}
	};
	
	public static void OnPurchaseSuccess(Purchase purchase)
	{
		CallUnityFunction("OnBuySuccess", purchase.getOriginalJson());
	}
	
	private static void QueryInventory()
	{
		helper.queryInventoryAsync(OnInventory);
	}
	
	
	/**
	 * FunctionName names the method called on MyketListener, and Message is its only string
	 * argument.
	 */
	private static void CallUnityFunction(String FunctionName, String Message)
	{
		UnityPlayer.UnitySendMessage("MyketListener", FunctionName, Message);
	}
	
}

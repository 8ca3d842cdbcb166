/*
 * Runs one in-app purchase through the shared helper in RalreRex, reports the outcome back through
 * RalreRex, then closes. onCreate reads the operation, SKU, payload and consumable flag from the
 * launching intent and starts the purchase flow. onActivityResult passes results to the helper,
 * which then calls OnPurchase. A consumable purchase is consumed first through OnConsume, and
 * success is reported only once that consume succeeds. Failures are only logged before the
 * activity finishes.
 */
package com.ralrerex.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.AlnoVik.myketplugin.util.IabHelper;
import com.AlnoVik.myketplugin.util.IabResult;
import com.AlnoVik.myketplugin.util.Purchase;

public class MyketActivity extends Activity
{
	private String SKU;
	private String PayLoad;
	private boolean Consumeable;
	private boolean FirstTime = true;

	IabHelper.OnIabPurchaseFinishedListener OnPurchase = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info)
		{
			if (result.isFailure())
			{	RalreRex.Log("Purchase Failed: "+result);
				finish();
			}
			else if (result.isSuccess())
			{   RalreRex.Log("Myket Purchase success");
				// Consumable purchases reach RalreRex.OnPurchaseSuccess only after a successful
				// consume. Non-consumable ones are reported at once.
				if (Consumeable)
					RalreRex.helper.consumeAsync(info, OnConsume);
				else
				{	RalreRex.OnPurchaseSuccess(info);
					finish();
				}
			}								
		}
	};
	
	IabHelper.OnConsumeFinishedListener OnConsume = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			if (result.isFailure())
			{	RalreRex.Log("Consume Failed: "+result);
				finish();
			}
			else if (result.isSuccess())
			{	RalreRex.Log("Myket Consume success");
				RalreRex.OnPurchaseSuccess(purchase);
				finish();
			}			
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		String Operation = getIntent().getStringExtra("OPERATION");
		
        super.onCreate(savedInstanceState);
        
        if (!FirstTime)
        {
        	RalreRex.Log("Not for the First Time");
        	finish();
        }
        else
        {
        	if (Operation.equals("PURCHASE"))
        	{
				// The helper stays null until RalreRex.Init runs, and in that case the activity
				// closes without purchasing or reporting anything.
				if (RalreRex.helper == null)
					finish();
				else
				{	RalreRex.Log("Purchase Flow Launched");
					SKU = getIntent().getStringExtra("SKU");
					PayLoad = getIntent().getStringExtra("PayLoad");
					// If the launching intent has no Consumable extra, the purchase is treated as
					// consumable.
					Consumeable = getIntent().getBooleanExtra("Consumable", true);
					RalreRex.helper.launchPurchaseFlow(this, SKU, 8585, OnPurchase, PayLoad);
				}
        	}
        }	        
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// handleActivityResult returns false for results it does not take, and those fall through
		// to the default handling.
		if (!RalreRex.helper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
		else
			RalreRex.Log("Helper Util Handled ActivityResult");	    
    }
	
	@Override
	protected void onPause()
	{
 		RalreRex.Log("Purchase Activiry Paused");
 		// onCreate reads this flag to decide whether to start a purchase.
 		FirstTime = false;
		super.onPause();
	}       
}

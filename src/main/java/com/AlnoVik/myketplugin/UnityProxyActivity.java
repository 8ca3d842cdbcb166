/*
 * Short-lived activity that hosts one purchase. onCreate starts the billing helper's purchase flow
 * for the SKU and payload in its intent, onActivityResult records the returned result and checks
 * its signature, and onDestroy reports the recorded values to MyketBridge.OnPurchaseItem. Every
 * path through onActivityResult ends in finish, and onDestroy sends one report for each activity.
 * A broadcast with ACTION_FINISH also closes it.
 */
package com.AlnoVik.myketplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.AlnoVik.myketplugin.util.IabHelper;
import com.AlnoVik.myketplugin.util.IabResult;
import com.AlnoVik.myketplugin.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityProxyActivity extends Activity implements IabHelper.OnIabPurchaseFinishedListener {
    static final String TAG = "Unity";
    static final String ACTION_FINISH = "org.onepf.openiab.ACTION_FINISH";

    private BroadcastReceiver broadcastReceiver;
    /**
     * Defaults that are reported if no result arrives, e.g. when the launch fails: result code 0,
     * response code -1, empty data and signature, and verification false.
     */
    int _resultCode = 0;
    int _responseCode = -1;
    String _purchaseData = "";
    String _dataSignature = "";
    boolean _verificationResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG,"onCreate: UnityProxyActivity");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log(TAG,"Finish broadcast was received");
                if (!isFinishing()) {
                    finish();
                }
            }
        };
        // API 33 and newer take an export flag; RECEIVER_EXPORTED lets broadcasts from outside the
        // app reach this receiver too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH), Context.RECEIVER_EXPORTED);
        }else {
            registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH));
        }

        Intent intent = getIntent();
        String sku = intent.getStringExtra("sku");
        String developerPayload = intent.getStringExtra("developerPayload");
        intent.getBooleanExtra("inapp", true);
        try {
            // Request code 10001 is one of the two codes onActivityResult handles; the activity
            // passes itself as listener, but it reads results from the returned intent instead.
            MyketBridge.GetRalreRex().launchPurchaseFlow(this, sku, 10001, this, developerPayload);
        } catch (Exception e) {
            Logger.log(TAG,"MyketNative: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The report runs on every destroy, including when the finish broadcast closed the
        // activity.
        unregisterReceiver(broadcastReceiver);
        MyketBridge.OnPurchaseItem(_responseCode, _resultCode, _purchaseData, _dataSignature, _verificationResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log(TAG,"onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
        // The helper sees the result first, and the base class sees it only if the helper
        // declines; the extras below are read in either case.
        if (!MyketBridge.GetRalreRex().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode != 1001 && requestCode != 10001) {
            Logger.log(TAG,"MyketNative: onActivityResult: unhandled requestCode: " + requestCode);
        } else {
            // Without data the default values stay, and finish leads to onDestroy reporting them.
            if (data == null) {
                Logger.log(TAG,"MyketNative: onActivityResult: data is null.");
                finish();
                return;
            }

            // RESPONSE_CODE defaults to 0 when absent; the other two extras can come back null.
            _responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            _purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            _dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            _resultCode = resultCode;

            // 0xffff_ffff is the int -1, the value of Activity.RESULT_OK; any other result code
            // leaves verification false.
            if (resultCode == 0xffff_ffff) {
                try {
                    _verificationResult = Security.verifyPurchase(MyketBridge.GetPublicKey(), _purchaseData, _dataSignature);
                    JSONObject jsonData = new JSONObject(_purchaseData);
                    String sku = jsonData.getString("productId");
                    // Only a verified purchase is cached, as type "subs" when the data has
                    // autoRenewing and as "inapp" otherwise, so ConsumePurchase can find it by
                    // token.
                    if (_verificationResult) {
                        String itemType = "inapp";
                        if (jsonData.has("autoRenewing"))
                            itemType = "subs";
                        Purchase purchase = new Purchase(itemType, _purchaseData, _dataSignature);
                        MyketBridge.GetInventory().addPurchase(purchase);
                    }
                    Logger.log(TAG,"MyketNative: You have bought the " + sku + ". Excellent choice");
                } catch (JSONException e) {
                    // A parse failure still finishes and reports the raw values, with the
                    // verification result already worked out.
                    Logger.log(TAG,"MyketNative: Failed to parse purchase data.");
                }
            }
        }
        finish();
    }
    /**
     * Left empty because the outcome is taken from the raw result intent in onActivityResult.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
    }
}

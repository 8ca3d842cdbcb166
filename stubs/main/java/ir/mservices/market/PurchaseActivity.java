// Stands in for the Myket store's purchase screen, opened through the buy intent of its billing
// service (InAppBillingService). It answers at once: unpaid, RESULT_CANCELED with the user-cancelled
// response; after a test's InAppBillingService.sell, RESULT_OK with the signed purchase.
package ir.mservices.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import static ir.mservices.market.IInAppBillingService.*;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent asked = getIntent();
        String[] sale = InAppBillingService.sale(asked.getStringExtra("packageName"), asked.getStringExtra("sku"), asked.getStringExtra("developerPayload"));
        Intent answer = new Intent().putExtra(RESPONSE_CODE, sale == null ? RESPONSE_USER_CANCELED : RESPONSE_OK);
        if (sale != null) answer.putExtra(INAPP_PURCHASE_DATA, sale[0]).putExtra(INAPP_DATA_SIGNATURE, sale[1]);
        setResult(sale == null ? RESULT_CANCELED : RESULT_OK, answer);
        finish();
    }
}

/*
 * Copies each of the market's three billing actions, with its extras, into an explicit intent for
 * BillingService and starts that service, so the binder work happens there and not in this
 * receiver. Any other action is only logged.
 */
package com.fenvimex.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's broadcasts and hands each to BillingService, which does the binder work.
 */
public class BillingReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String strAction = intent.getAction();
    if (PurchaseConsts.ACTION_RESPONSE_CODE.equals(strAction)
        || PurchaseConsts.ACTION_NOTIFY.equals(strAction)
        || PurchaseConsts.ACTION_PURCHASE_STATE_CHANGED.equals(strAction)) {
      Intent cService = new Intent(strAction);
      cService.setClass(context, BillingService.class);
      // Broadcasts without extras are still forwarded.
      if (intent.getExtras() != null) {
        cService.putExtras(intent.getExtras());
      }
      context.startService(cService);
    } else {
      PurchaseDebugTrace.Error("BillingReceiver unexpected action: " + strAction);
    }
  }
}

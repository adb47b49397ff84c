/*
 * Validates a purchase by running the base TransactionRequest check, then rejecting negative
 * cashback and positive cashback paired with a non-empty payment method.
 */
package se.galdavel.epas.requests;

import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.TerminalFeatures;

/**
 * Purchase request that may carry cashback on top of the base amount.
 */
public class PurchaseRequest extends TransactionRequest {

  public double cashbackAmount;

  @Override
  public boolean isValid(TerminalFeatures features) {
    String error = null;

    boolean valid = super.isValid(features);

    if (valid) {
      if(cashbackAmount < 0D) {
        error = "Invalid cashback amount!";
      } else if(cashbackAmount > 0D && this.paymentMethod != null && !this.paymentMethod.isEmpty()) {
        // Zero cashback passes with any payment method; only a positive amount is refused here.
        error = "CashBack is not allowed for alternative payment methods!";
      }
    }

    // The cashback checks run only when the base check passed, so a base failure logs no error
    // here.
    if(error != null) Logger.Debug(error);

    return valid && error == null;
  }
}

/*
 * Validates refunds by running the base transaction checks first and, only if they pass, rejecting
 * a refund that names a payment method but has no reference; the reason is logged at debug level.
 */
package se.galdavel.epas.requests;

import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.TerminalFeatures;

public class RefundRequest extends TransactionRequest {

  public String reference;

  @Override
  public boolean isValid(TerminalFeatures features) {
    String error = null;

    boolean valid = super.isValid(features);

    if(valid) {
      if((paymentMethod != null && !paymentMethod.isEmpty()) && (reference == null || reference.isEmpty())) {
        error = "Refunding an alternative payment method requires a reference to a previous transaction!";
      }
    }

    if(error != null) Logger.Debug(error);

    return valid && error == null;
  }
}

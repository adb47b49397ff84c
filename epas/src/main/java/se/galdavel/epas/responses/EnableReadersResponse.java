/*
 * Wraps an EPAS message as the result of an enable-card-readers request, copying its success flag
 * and rendering a one-line status summary.
 */
package se.galdavel.epas.responses;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.StringUtils;

public class EnableReadersResponse extends SimpleResponse {

  private boolean mSuccessful;

  public EnableReadersResponse(EpasMessage epasMessage) {
    super(epasMessage);

    // With a null message the flag keeps its default false, so isSuccess reports failure.
    if (epasMessage != null) {
      mSuccessful = epasMessage.mResponseResult;
    }
  }

  public boolean isSuccess() {
    return mSuccessful;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();

    if (mSuccessful) {
      stringBuilder.append("EnableCardReaders request successful");
    } else {
      stringBuilder.append("EnableCardReaders request failed");

      // On failure the error condition is added in brackets unless it is None, then non-empty
      // additional information in parentheses.
      if (mErrorCondition != ApiDefinitions.ErrorConditions.None) {
        stringBuilder.append(" [").append(mErrorCondition.toString()).append("]");
      }

      if (StringUtils.isNoneEmpty(mAdditionalInformation)) {
        stringBuilder.append(" (").append(mAdditionalInformation).append(")");
      }
    }

    return stringBuilder.toString();
  }
}

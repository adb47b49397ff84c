/*
 * Builds an EPAS abort request as a SaleToPOIRequest DOM element that asks the terminal to abort
 * the earlier payment identified by mLastServiceId. The static factory creates a REQUEST instance,
 * and renderToXml assembles the header and AbortRequest body, returning null if construction
 * throws.
 */
package se.galdavel.epas.responses;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.export.Globals;

public class EpasAbort extends EpasMessage {

  /**
   * Sent as the AbortReason text; nothing in this class changes it.
   */
  private String                  mAbortReason       = "EPAS abort request";

  public EpasAbort(EpasDefinitions.MessageType msgType) {
    super(msgType, EpasDefinitions.MessageClass.SERVICE, EpasDefinitions.MessageCategory.ABORT);
  }

  @Override
  protected Element renderToXml() {
    Element root = null;

    try {
      DocumentBuilder documentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.newDocument();

      root = document.createElement("SaleToPOIRequest");
      Element header = createSkeletonHeader(document);
      header.setAttribute("ServiceID", mAssignedServiceId);
      header.setAttribute("POIID",     Globals.getInstance().mTspId);
      root.appendChild(header);

      Element  abortRequest      = document.createElement("AbortRequest");
      Element  messageReference  = document.createElement("MessageReference");
      messageReference.setAttribute("MessageCategory", "Payment");
      // Points at the previous payment's service id, while the header carries this message's own
      // assigned id; the MessageCategory is fixed to Payment.
      messageReference.setAttribute("ServiceID",       mLastServiceId);
      abortRequest.appendChild(messageReference);

      Element  abortReason      = document.createElement("AbortReason");
      abortReason.setTextContent(mAbortReason);
      abortRequest.appendChild(abortReason);

      root.appendChild(abortRequest);
    } catch (Exception exception) {
      Logger.Error("Unable to construct EPAS Abort: " + exception.toString());
      // A null result signals failure to the caller instead of a partial element.
      root = null;
    }

    return root;
  }

  public static EpasAbort generateAbortRequest() {
    return new EpasAbort(EpasDefinitions.MessageType.REQUEST);
  }
}

package se.galdavel.epas.utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.galdavel.epas.messages.EpasLoyalty;
import se.galdavel.epas.responses.SimpleResponse;
import se.galdavel.epas.utils.export.Globals;

/**
 * Base of every EPAS message: one the library builds and renders, or one read from the terminal's
 * XML.
 */
public class EpasMessage {

    public EpasDefinitions.MessageType mMsgType;
    public EpasDefinitions.MessageClass mMsgClass;
    public EpasDefinitions.MessageCategory mMsgCat;

    /**
     * A new ServiceID for a message built here; the header's ServiceID for one that was read.
     */
    public String mAssignedServiceId;

    /**
     * The ServiceID of the last payment request, which an abort names.
     */
    public static volatile String mLastServiceId = null;

    /**
     * The answer that the receiver matched to this request, and the event that tells its waiter.
     */
    public volatile EpasMessage mReply = null;
    public NotificationEventPool.Event mReplyNotification = null;

    /**
     * The XML text a read message was made from; null for a message built here.
     */
    public String mSourceXml = null;

    /**
     * True when Response.Result is Success.
     */
    public boolean mResponseResult = false;

    /**
     * One factory for all messages; it is only read after it is made.
     */
    protected static final DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();

    private Document mDocument = null;

    public EpasMessage(EpasDefinitions.MessageType msgType, EpasDefinitions.MessageClass msgClass, EpasDefinitions.MessageCategory msgCat) {
        mMsgType = msgType;
        mMsgClass = msgClass;
        mMsgCat = msgCat;
        mAssignedServiceId = Globals.getInstance().newServiceId();
    }

    /**
     * A Loyalty message becomes an EpasLoyalty, any other a plain EpasMessage. Returns null when
     * the text is no EPAS message.
     */
    public static EpasMessage createFromXml(String xml) {
        EpasMessage message = null;
        try {
            Document document = mDocumentBuilderFactory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element header = (Element) document.getElementsByTagName("MessageHeader").item(0);
            EpasDefinitions.MessageType type = fromWireText(EpasDefinitions.MessageType.values(), header.getAttribute("MessageType"));
            EpasDefinitions.MessageClass msgClass = fromWireText(EpasDefinitions.MessageClass.values(), header.getAttribute("MessageClass"));
            EpasDefinitions.MessageCategory category = fromWireText(EpasDefinitions.MessageCategory.values(), header.getAttribute("MessageCategory"));
            if (type == null || msgClass == null || category == null) {
                Logger.Error("Unknown EPAS message header: " + header.getAttribute("MessageClass") + "/"
                        + header.getAttribute("MessageCategory") + "/" + header.getAttribute("MessageType"));
                return null;
            }

            message = (category == EpasDefinitions.MessageCategory.LOYALTY)
                    ? new EpasLoyalty(type)
                    : new EpasMessage(type, msgClass, category);
            message.mDocument = document;
            message.mSourceXml = xml;
            message.mAssignedServiceId = header.getAttribute("ServiceID");
            message.mResponseResult = message.elementIs("Response.Result", "Success");
        } catch (Exception ex) {
            Logger.Error("Unable to read EPAS message: " + ex.toString());
            message = null;
        }
        return message;
    }

    private static <T extends Enum<T>> T fromWireText(T[] values, String text) {
        for (T value : values) {
            if (value.toString().equals(text)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The message as XML, or null when it cannot be built. A message that was read is not sent
     * again.
     */
    protected Element renderToXml() {
        return null;
    }

    /**
     * The UTF-8 bytes of renderToXml(); null when that is null.
     */
    public byte[] prepareForSending() {
        byte[] result = null;
        Element root = renderToXml();
        if (root != null) {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(root), new StreamResult(writer));
                result = writer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
                Logger.Error("Unable to write EPAS message: " + ex.toString());
            }
        }
        return result;
    }

    /**
     * The MessageHeader with this message's class, category, type and ServiceID, the terminal as
     * POIID and the workstation as SaleID.
     */
    protected Element createSkeletonHeader(Document document) {
        Element header = document.createElement("MessageHeader");
        header.setAttribute("MessageClass", mMsgClass.toString());
        header.setAttribute("MessageCategory", mMsgCat.toString());
        header.setAttribute("MessageType", mMsgType.toString());
        setAttributeIfPresent(header, "ServiceID", mAssignedServiceId);
        setAttributeIfPresent(header, "POIID", Globals.getInstance().mTspId);
        setAttributeIfPresent(header, "SaleID", Globals.getInstance().mWorkstationId);
        return header;
    }

    /**
     * Leaves the attribute out when the value is null or empty.
     */
    protected static void setAttributeIfPresent(Element element, String name, String value) {
        if (StringUtils.isNoneEmpty(value)) {
            element.setAttribute(name, value);
        }
    }

    /**
     * Two decimals with a '.' separator: 12.5 gives "12.50".
     */
    public static String epasAmount(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /**
     * "A.B": attribute B of the first element A, else the text of A's first child element B.
     * "A": the text of the first element A. Absent gives "".
     */
    public String elementValue(String name) {
        String result = "";
        if (mDocument != null) {
            int dot = name.indexOf('.');
            Element element = firstElement(mDocument, dot < 0 ? name : name.substring(0, dot));
            if (element != null) {
                if (dot < 0) {
                    result = element.getTextContent();
                } else {
                    String child = name.substring(dot + 1);
                    if (element.hasAttribute(child)) {
                        result = element.getAttribute(child);
                    } else {
                        Element childElement = firstElement(element, child);
                        if (childElement != null) {
                            result = childElement.getTextContent();
                        }
                    }
                }
            }
        }
        return result;
    }

    private static Element firstElement(Node parent, String name) {
        NodeList nodes = (parent instanceof Document)
                ? ((Document) parent).getElementsByTagName(name)
                : ((Element) parent).getElementsByTagName(name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /**
     * The texts of every element with this name, in document order.
     */
    public List<String> elementValues(String name) {
        List<String> result = new ArrayList<>();
        if (mDocument != null) {
            NodeList nodes = mDocument.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add(nodes.item(i).getTextContent());
            }
        }
        return result;
    }

    public boolean elementExists(String name) {
        return mDocument != null && mDocument.getElementsByTagName(name).getLength() > 0;
    }

    public boolean containerExists(String name) {
        return elementExists(name);
    }

    public boolean elementIs(String name, String value) {
        return elementValue(name).equals(value);
    }

    /**
     * The first character of the value; '\0' when it is empty.
     */
    public char elementChar(String name) {
        String value = elementValue(name);
        return value.isEmpty() ? '\0' : value.charAt(0);
    }

    /**
     * The amount in the value; 0 when it is absent or unreadable.
     */
    public double parseAmount(String name) {
        return SimpleResponse.parseAmount(elementValue(name)).getValue();
    }
}

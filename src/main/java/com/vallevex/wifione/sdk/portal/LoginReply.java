/*
 * Parses a portal's XML reply into a reply type, a message type, a response code and several URLs.
 * The constructor runs a SAX ContentHandler over the text. startElement takes the reply type from
 * the root element's name and sets currentField for each known child element. characters stores
 * the accumulated text into the matching field, and endElement resets currentField so that text
 * outside those elements is ignored. The getters then read loginUrl according to the message type:
 * under 100 it is the redirect target, and under 120 it is the logoff address.
 */
package com.vallevex.wifione.sdk.portal;

import android.util.Log;
import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public final class LoginReply {
  /**
   * ChinaNet 登录回复消息类型
   */
  public enum ReplyType {
    REP_UNKNOW,
    REP_REDIRECT,//重定向
    REP_AUTHREP, //认证回复
    REP_LOGOFFREP//登出回复
  };

  private ReplyType replyType;

  /**
   * This stays 0 until a MessageType element is parsed, and isSuccess treats 0 as a bad reply.
   */
  private int messageType;

  private int responseCode;

  /** which element's text is being parsed */
  private int currentField;

  private int keepAlive;

  /**
   * Holds the text of whichever LoginURL or LogoffURL element came last.
   */
  private String loginUrl;

  private String abortUrl;

  private String locationName;

  private String procedure;

  public LoginReply(String response) {
    this.replyType = ReplyType.REP_UNKNOW;
    this.messageType = 0;
    this.currentField = 0;

    // A null response keeps the defaults of REP_UNKNOW and message type 0. A parse error is
    // logged, and any fields set before the error are kept.
    if(response != null) {
      try {
        Xml.parse(response, new ReplyHandler());
      } catch (Exception e) {
        Log.v("parse", e.getLocalizedMessage());
      }
    }
  }

  public final ReplyType getReplyType() {
    return this.replyType;
  }

  public final int getMessageType() {
    return this.messageType;
  }

  public final int getResponseCode() {
    return this.responseCode;
  }

  public final String getRedirectUrl() {
    return 100 == this.messageType ? this.loginUrl : "";
  }

  public final String getLogoffUrl() {
    return 120 == this.messageType ? this.loginUrl : "";
  }

  /**
   * whether the response code means success for this message type.
   * @return false for a bad reply or an unexpected response code
   */
  final boolean isSuccess() {
    boolean success = true;

    // Message types other than 0, 120 and 130 count as success whatever the code. Type 120 needs
    // code 50, and type 130 needs code 150.
    switch (this.messageType) {
      case 0:
        // bad reply
        success = false;
        break;
      case 130:
        success = 150 == this.responseCode;
        break;
      case 120:
        success = 50 == this.responseCode;
        break;
    }

    return success;
  }

  private final class ReplyHandler implements ContentHandler {
    private StringBuilder content = null;

    public void startDocument() throws SAXException {}

    public void endDocument() throws SAXException {}

    public void startPrefixMapping(String prefix, String uri) throws SAXException {}

    public void endPrefixMapping(String prefix) throws SAXException {}

    /**
     * Every start tag discards the earlier text, so content only ever holds the current element's
     * text.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      content = new StringBuilder();

      if (localName.equals("Redirect")) {
        replyType = ReplyType.REP_REDIRECT;
      } else if (localName.equals("AuthenticationReply")) {
        replyType = ReplyType.REP_AUTHREP;
      } else if (localName.equals("LogoffReply")) {
        replyType = ReplyType.REP_LOGOFFREP;
      } else if (localName.equals("MessageType")) {
        currentField = 1;
      } else if (localName.equals("ResponseCode")) {
        currentField = 2;
      } else if (localName.equals("AccessLocation") || localName.equals("KeepAlive")) {
        // AccessLocation and KeepAlive both store into keepAlive.
        currentField = 101;
      } else if (localName.equals("LoginURL") || localName.equals("LogoffURL")) {
        // Login and logoff URLs share loginUrl, and messageType decides which getter exposes it.
        currentField = 201;
      } else if (localName.equals("AbortLoginURL") || localName.equals("LoginResultsURL")) {
        currentField = 202;
      } else if (localName.equals("LocationName") || localName.equals("ReplyMessage")) {
        currentField = 203;
      } else if (localName.equals("AccessProcedure")) {
        currentField = 204;
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      // currentField is reset on every end tag so that text after an element closes is not written
      // into that element's field.
      currentField = 0;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      // SAX may deliver one element's text in several chunks. The text is therefore accumulated,
      // and the field is rewritten with the whole text each time. For example, the chunks "12" and
      // "0" set messageType to 12 and then to 120.
      content.append(ch, start, length);

      switch (currentField) {
        /* 消息类型 */
        case 1:
          try {
            // A chunk that does not form a full number, such as padding whitespace, is logged and
            // the previous value is kept.
            messageType = Integer.valueOf(content.toString());
          } catch (NumberFormatException e) {
            Log.v("N_MT", e.getLocalizedMessage());
          }
          break;
        /* 应答代码 */
        case 2:
          try {
            responseCode = Integer.valueOf(content.toString());
          } catch (NumberFormatException e) {
            Log.v("N_RC", e.getLocalizedMessage());
          }
          break;
        /* Keep Alive */
        case 101:
          try {
            keepAlive = Integer.valueOf(content.toString());
          } catch (NumberFormatException e) {
            Log.v("N_I1", e.getLocalizedMessage());
          }
          break;
        /* 登录地址 */
        case 201:
          loginUrl = content.toString();
          break;
        /* 取消登录URL */
        case 202:
          abortUrl = content.toString();
          break;
        /* 登录地点 */
        case 203:
          locationName = content.toString();
          break;
        /* 使用方法 */
        case 204:
          procedure = content.toString();
          break;
        default:
          break;
      }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

    public void processingInstruction(String target, String data) throws SAXException {}

    public void skippedEntity(String name) throws SAXException {}

    public void setDocumentLocator(Locator locator) {}

  }
}

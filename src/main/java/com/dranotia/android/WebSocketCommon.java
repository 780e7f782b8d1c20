/*
 * Decodes binary websocket frames laid out as two header bytes, a subject length byte, that many
 * UTF-8 subject bytes, one response handle byte, then a UTF-8 JSON payload. The subject tests
 * compare only the subject, case-insensitively, while the JSON tests decode the payload through
 * specialDisassemble. That method also stores the handle in the shared static responseHandle
 * whenever the subject is ep-req, so getResponseHandle returns the handle of the most recently
 * disassembled ep-req frame, or 0 before any.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides parsing and various static handlers common for MistWebSockets
 * 
 */
class WebSocketCommon {
  private static final String tag = "WebSocketCommon";
  /**
   * Overwritten by every ep-req frame that any method here disassembles, including the checks in
   * isLocationReq and isHelloResponse.
   */
  private static int responseHandle = 0;

  /**
   * Parses contents of the blob to get the subject
   * 
   * @param blob
   * @return subject
   */
  protected static String getSubject(ByteBuffer blob) {
    String temp = "";
    // array() returns the whole backing array, so the buffer's position and limit are ignored.
    byte[] w = blob.array();
    if (w.length < 3) {
      return temp;
    }
    // Bytes are signed, so a length byte of 0x80 to 0xFF reads as negative and is rejected below;
    // with a 10-byte array, lengths up to 7 are accepted.
    int subject_length = w[2];
    if (subject_length < 0 || subject_length > w.length - 3) {
      return temp;
    }
    byte[] subject = new byte[subject_length];
    for (int i = 0; i < subject_length; i++) {
      subject[i] = w[i + 3];
    }
    try {
      temp = new String(subject, "UTF8");
    } catch (UnsupportedEncodingException e) {
      if (MSTCentralManager.ERROR) {
        MistLog.e(tag,
            "UnsupportedEncodingException in getSubject " + e.getMessage());
      }
    }

    // Returns an empty string on a short or inconsistent frame, which makes every is* subject test
    // false.
    return temp;
  }

  /**
   * Parses a message to define type
   * 
   * @param blob
   * @return byte[] returned data
   */
  protected static byte[] specialDisassemble(ByteBuffer blob) {
    String subject = "";
    byte[] w = blob.array();
    int idx = 0;

    if (w.length < 3) {
      return new byte[0];
    }

    // skip the two header bytes
    idx++;
    idx++;

    int subject_length = w[idx++];
    // the subject must be followed by at least the response handle byte
    if (subject_length < 0 || subject_length > w.length - idx - 1) {
      return new byte[0];
    }
    byte[] subject_bytearray = new byte[subject_length];

    for (int i = 0; i < subject_length; i++) {
      subject_bytearray[i] = w[idx++];
    }

    try {
      subject = new String(subject_bytearray, "UTF8");
    } catch (UnsupportedEncodingException e) {
      if (MSTCentralManager.ERROR) {
        MistLog.e(
            tag,
            "UnsupportedEncodingException in specialDisassemble "
                + e.getMessage());
      }
    }

    // Single byte following the subject holds the response handle
    int tempFourByte = 0;
    // The cast to char sign-extends, so handle bytes 0 to 127 keep their value, but byte 0x80
    // becomes 65408 and 0xFF becomes 65535.
    tempFourByte = (char) w[idx++];
    if (subject.equalsIgnoreCase("ep-req")) {
      responseHandle = tempFourByte;
    }

    // Everything after the handle byte is the payload, and it is empty when the handle is the last
    // byte.
    byte[] jsonByteArray = new byte[w.length - (idx)];

    for (int i = 0; i < jsonByteArray.length; i++) {
      jsonByteArray[i] = w[idx + i];
    }

    return jsonByteArray;
  }

  protected static int getResponseHandle() {
    return responseHandle;
  }

  /**
   * Returns an empty JSONObject when the frame is invalid or the payload is not JSON, because an
   * empty payload also fails to parse.
   */
  protected static JSONObject getMessageJSON(ByteBuffer blob) {
    JSONObject json = new JSONObject();
    String temp = "";
    byte[] payload = specialDisassemble(blob);
    try {
      temp = new String(payload, "UTF-8");
      json = new JSONObject(temp);
    } catch (UnsupportedEncodingException e) {
      if (MSTCentralManager.ERROR) {
        MistLog.e(tag, "UnsupportedEncodingException issue in getMessageJSON "
            + temp);
      }
    } catch (JSONException e) {
      if (MSTCentralManager.ERROR) {
        MistLog.e(tag, "JSONException issue in getMessageJSON " + temp);
      }
    }
    return json;
  }

  /**
   * Returns the payload as raw text, or an empty string for an invalid frame.
   */
  protected static String getMessage(ByteBuffer blob) {
    String temp = "";
    byte[] payload = specialDisassemble(blob);
    try {
      temp = new String(payload, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      if (MSTCentralManager.ERROR) {
        MistLog.e(tag, "UnsupportedEncodingException issue in getMessage "
            + temp);
      }
    }
    return temp;
  }

  protected static boolean isTime(ByteBuffer blob) {
    String subject = getSubject(blob);
    return subject.equalsIgnoreCase("get-time") ? true : false;
  }

  protected static boolean isPong(ByteBuffer blob) {
    String subject = getSubject(blob);
    return subject.equalsIgnoreCase("pong") ? true : false;
  }

  protected static boolean isAuth(ByteBuffer blob) {
    String subject = getSubject(blob);
    return subject.equalsIgnoreCase("ep-auth") ? true : false;
  }

  protected static boolean isRestCall(ByteBuffer blob) {
    String subject = getSubject(blob);
    return subject.equalsIgnoreCase("ep-rest") ? true : false;
  }

  /**
   * True only for an ep-req subject whose JSON payload has a ReplyPath key, and the getMessageJSON
   * call sets the response handle as a side effect.
   */
  protected static boolean isLocationReq(ByteBuffer blob) {
    String subject = getSubject(blob);
    if (!subject.equalsIgnoreCase("ep-req")) {
      return false;
    }
    JSONObject json = getMessageJSON(blob);

    if (json.has("ReplyPath")) {
      // Parsing to set response handle
      specialDisassemble(blob);
      return true;
    }
    return false;
  }

  /**
   * True only for an ep-client-msg subject whose JSON payload has a message key.
   */
  protected static boolean isNotificationMessage(ByteBuffer blob) {
    String subject = getSubject(blob);
    if (!subject.equalsIgnoreCase("ep-client-msg")) {
      return false;
    }
    JSONObject json = getMessageJSON(blob);
    if (json.has("message")) {
      return true;
    }
    return false;
  }

  /**
   * Checks the payload keys and not the subject, so a frame with any subject passes if its JSON
   * has all five keys.
   */
  protected static boolean isHelloResponse(ByteBuffer blob) {
    JSONObject json = new JSONObject();
    String temp = "";
    byte[] data = specialDisassemble(blob);

    String response = getSubject(blob);
    if (MSTCentralManager.DEBUG) {
      MistLog.d(tag, "Subject: " + getSubject(blob));
    }

    try {
      temp = new String(data, "UTF-8");
      json = new JSONObject(temp);
    } catch (UnsupportedEncodingException e) {
      if (MSTCentralManager.ERROR) {
        MistLog.e(tag, "UnsupportedEncodingException in isHelloResponse "
            + e.getMessage());
      }
    } catch (JSONException e) {
      if (MSTCentralManager.ERROR) {
        MistLog.e(tag, "JSONException in isHelloResponse " + e.getMessage());
      }
    }
    if (json.has("version") && json.has("RS") && json.has("suite")
        && json.has("datetime_ns") && json.has("QS")) {
      return true;
    }
    return false;
  }
}

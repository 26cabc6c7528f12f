package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class HttpRequests {

  private static long xorKey = 3486854645629683554L;
  private static char[] encodedChars = {};

  public static ResourceInfo postJson(JSONObject json, String endPoint) {
    try {
      URL url = new URL(endPoint);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(xorString(95,4, '\uD001').intern());
      conn.setRequestProperty(xorString(99,12, '\uBBD0').intern(), xorString(111,31, '\u0000').intern());
      conn.setUseCaches(false);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setConnectTimeout(60 * 1000);
      conn.setReadTimeout(60 * 1000);

      long tmstmp = TraceUtils.getCalendarTime();
      json.put(xorString(167,2, '\u0000').intern(), tmstmp);
      String jsonStr = json.toString();

      String signature = TraceUtils.computeSignature(jsonStr);
      jsonStr = jsonStr.substring(0, jsonStr.lastIndexOf('}'));
      jsonStr += xorString(169,7, '\u0000').intern() + signature + xorString(176,2, '\u25A4').intern();

      byte[] jsonBytes = jsonStr.getBytes(xorString(70,5, '\u0000').intern());
      boolean longPayload = jsonStr.length() > 256;
      if (longPayload) {
        conn.setRequestProperty(xorString(75,16, '\u0000').intern(), xorString(91,4, '\u0000').intern());
        jsonBytes = gzip(jsonBytes);
      }

      DataOutputStream wr = null;
      try {
        conn.connect();

        wr = new DataOutputStream(conn.getOutputStream());
        wr.write(jsonBytes);
        wr.flush();
      } catch (Error err) {
        if (wr != null) {
          try {
            wr.close();
          } catch (Exception e) { }
        }
        throw err;
      }
      try {
        wr.close();
      } catch (Exception e) { }

      String response = readResponse(conn);
      int responseCode = conn.getResponseCode();
      String responseMessage = conn.getResponseMessage();

      if (responseCode >= 400) {
        conn.disconnect();
      }

      return new ResourceInfo(response, responseCode, responseMessage);
    } catch (Exception e) {
      LogUtils.LogError(xorString(0,15, '\u78E9').intern(), xorString(15,28, '\uF134').intern() + e.getLocalizedMessage(), e);
      return null;
    }
  }

  public static ResourceInfo sendGet(String url) {
    try {
      URL urlObj = new URL(url);
      HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
      conn.setRequestMethod(xorString(142,3, '\uC6A9').intern());

      String response = readResponse(conn);
      int responseCode = conn.getResponseCode();
      String responseMessage = conn.getResponseMessage();

      if (responseCode >= 400) {
        conn.disconnect();
      }

      return new ResourceInfo(response, responseCode, responseMessage);
    } catch (Exception e) {
      LogUtils.LogError(xorString(0,15, '\u78E9').intern(), xorString(43,27, '\uB017').intern() + e.getLocalizedMessage(), e);
      return null;
    }
  }

  private static String readResponse(HttpURLConnection conn) {
    BufferedReader bufferedReader = null;
    InputStream inStream = null;
    String response = null;
    try {
      inStream = conn.getInputStream();
      bufferedReader = new BufferedReader(new InputStreamReader(inStream));
      StringBuffer responseBuffer = new StringBuffer();

      String line;
      while ((line = bufferedReader.readLine()) != null) {
        if (responseBuffer.length() > 0) {
          responseBuffer.append('\r');
        }
        responseBuffer.append(line);
      }

      response = responseBuffer.toString();

    } catch (Exception e) {
      LogUtils.LogError(xorString(0,15, '\u78E9').intern(), xorString(145,22, '\u0000').intern(), e);
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (Exception e) { }
      }
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (Exception e) { }
      }
    }
    return response;
  }

  private static byte[] gzip(byte[] input) {
    GZIPOutputStream gzipStream = null;
    ByteArrayOutputStream out;
    try {
      out = new ByteArrayOutputStream();
      gzipStream = new GZIPOutputStream(out);
      gzipStream.write(input);
      gzipStream.flush();
      gzipStream.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (gzipStream != null) {
        try {
          gzipStream.close();
        } catch (Exception e) {}
      }
    }

    return out.toByteArray();
  }

  public static String getBody(ResourceInfo response) {
    return response != null ? response.getBody() : null;
  }

  // Each char of the encoded table is XORed with its position times a fixed key and the given key char.
  private static String xorString(int i, int len, char key) {
    char[] res = new char[len];
    for (int j = 0; j < len; ++j) {
      res[j] = (char) (encodedChars[i + j] ^ j * xorKey ^ key);
    }
    return new String(res);
  }
}

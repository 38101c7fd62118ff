/*
 * Builds HTTP connections for server requests and parses the XML replies. openRequest chooses a
 * plain or TLS POST depending on the AppConfig flags and appends the shared app key to the URL as
 * appKey or bizAppId; openGetConnection appends the key the same way for GET. Callers then read
 * the reply through parseXml and pull out fields with getElementValue. Checked failures mostly
 * come back as null rather than as exceptions, so callers must test for null.
 */
package geo.coord.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import geo.coord.AppConfig;

/** server 통신 헬퍼 클래스 */
public class HttpHelper
{
  /**
   * Returns the text of the first child of the first descendant with the given tag, or null when
   * no such element exists or it is empty; e.g. <code>OK</code> gives "OK" and <code/> gives null.
   */
  public static String getElementValue(Element element, String tagName)
  {
    NodeList nodeList = element.getElementsByTagName(tagName);
    if (nodeList.getLength() > 0)
      if (nodeList.item(0).getFirstChild() != null)
        return nodeList.item(0).getFirstChild().getNodeValue();
    return null;
  }

  /**
   * getInputStream connects if the connection is not yet open, so this also completes a request
   * prepared by the open methods. Runtime exceptions propagate, while I/O and parser errors yield
   * null.
   */
  public static Document parseXml(URLConnection connection)
  {
    try
    {
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
      // External entities in the response are never resolved
      documentBuilder.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });
      InputStream inputStream = connection.getInputStream();
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      Document document;
      try
      {
        document = documentBuilder.parse(new InputSource(inputStreamReader));
      }
      finally
      {
        // The stream and its reader are both closed even when parsing fails.
        if (inputStream != null)
          AppConfig.closeQuietly(inputStream);
        AppConfig.closeQuietly(inputStreamReader);
      }
      return document;
    }
    catch (RuntimeException runtimeException)
    {
      throw runtimeException;
    }
    catch (Exception exception)
    {
    }
    return null;
  }

  public static URLConnection openRequest(String url, String body, boolean json)
  {
    try
    {
      String requestUrl;
      if (AppConfig.useAppKey)
      {
        requestUrl = url + "&appKey=" + AppConfig.appKey;
      }
      else
      {
        if (!AppConfig.useBizAppId)
          return openPostConnection("" + url, body, json);
        requestUrl = url + "&bizAppId=" + AppConfig.appKey;
      }
      return openSecurePostConnection(requestUrl, body, json);
    }
    catch (RuntimeException runtimeException)
    {
      throw runtimeException;
    }
    catch (Exception exception)
    {
    }
    return null;
  }

  /**
   * Leaves the method at the URLConnection default of GET and does not connect; the timeouts are
   * 35 seconds, longer than the 5 seconds used for POST.
   */
  public static URLConnection openGetConnection(String url)
  {
    try
    {
      if (AppConfig.useAppKey)
        url = url + "&appKey=" + AppConfig.appKey;
      else if (AppConfig.useBizAppId)
        url = url + "&bizAppId=" + AppConfig.appKey;
      URL requestUrl = new URL(url);
      URLConnection connection = requestUrl.openConnection();
      connection.setConnectTimeout(35000);
      connection.setReadTimeout(35000);
      if (AppConfig.useAppKey)
        connection.setRequestProperty("appKey", AppConfig.appKey);
      return connection;
    }
    catch (RuntimeException runtimeException)
    {
      throw runtimeException;
    }
    catch (Exception exception)
    {
    }
    return null;
  }

  /**
   * Writes the body as UTF-8 while opening, so getOutputStream already connects and sends it.
   * Write failures are ignored and the connection is still returned, while a malformed URL, a
   * non-HTTP URL or a null body gives null.
   */
  public static HttpURLConnection openPostConnection(String url, String body, boolean json)
  {
    try
    {
      HttpURLConnection connection;
      try
      {
        URL requestUrl = new URL(url);
        connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (json)
          connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/xml");
        try
        {
          connection.setRequestMethod("POST");
        }
        catch (ProtocolException protocolException)
        {
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
      }
      catch (IOException ioException)
      {
        return null;
      }
      try
      {
        OutputStream outputStream = connection.getOutputStream();
        try
        {
          outputStream.write(body.getBytes("UTF-8"));
          outputStream.flush();
        }
        finally
        {
          outputStream.close();
        }
      }
      catch (IOException writeException)
      {
      }
      return connection;
    }
    catch (Exception exception)
    {
    }
    return null;
  }

  /**
   * Follows the same flow as openPostConnection but casts to HttpsURLConnection, so an http URL
   * fails the cast and returns null after logging. It also sends the app key as an appKey header.
   */
  public static HttpsURLConnection openSecurePostConnection(String url, String body, boolean json)
  {
    initTls();
    try{
        HttpsURLConnection connection;
        try{
            URL requestUrl = new URL(url);
            connection = (HttpsURLConnection)requestUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (json)
              connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("appKey", AppConfig.appKey);
            connection.setRequestProperty("Accept", "application/xml");
            try{
                connection.setRequestMethod("POST");
            }catch (ProtocolException protocolException) {
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
        }catch (IOException ioException) {
            return null;
        }

        try
        {
            OutputStream outputStream = connection.getOutputStream();
            try
            {
                outputStream.write(body.getBytes("UTF-8"));
                outputStream.flush();
            }
            finally
            {
                outputStream.close();
            }
        }catch(IOException writeException)
        {
        }
        return connection;
    }catch (Exception exception) {
        Log.e("SKT", exception.toString());
    }
    return null;
  }

  /**
   * Creates a TLS SSLContext initialised with the default key and trust managers and a fresh
   * SecureRandom; any failure is ignored, so the request still proceeds.
   */
  private static void initTls() {
    try {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
    }catch(Exception exception){
    }
  }
}

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;

public class SubscriptionClient
{

   // State of the last request
   private byte status;
   private String response;

   private String requestUrl;

   // Application parameters
   public String serverUrl;
   public String instanceId;


   // Status category constants
   private static final byte SUCCESS = 1;
   private static final byte RETRYABLE = 2;
   private static final byte OTHERERROR = 3;

   // Constructor
   public SubscriptionClient(MIDlet midlet)
   {
      // Initialize status
      status = 1;

      // Get properties
      serverUrl = midlet.getAppProperty("sony.motricity.url");
      instanceId = midlet.getAppProperty("sony.motricity.instanceIdentifier");
   }

   // Function to return the status category of the last response
   public byte statusCategory()
   {
     // Status codes: 1 means not yet set, 3 an uncategorized I/O failure, 4 to 11 failure kinds,
     // and 12 SUCCESS.
     if (status == 12)
     {
       return SUCCESS;
     }
     else
     {
       // Codes 5 to 10 count as retryable, from EXPIRED to NO_INSTANCEIDENTIFIER; 4 (DB_ERROR) and
       // 11 do not.
       if ( status >= 5 && status <= 10 )
       {
         return RETRYABLE;
       }
       else
       {
         return OTHERERROR;
       }
     }
   }

   public String fetchResponse(String url)
   {
      HttpConnection c = null;
      InputStream is = null;
      StringBuffer sb = new StringBuffer();
      // An empty string is returned both on failure and for an empty body.
      String ret = "";
      try
      {
         c = (HttpConnection) Connector.open(url);
         // Getting the InputStream will open the connection
         // and read the HTTP headers.
         is = ((InputConnection) c).openInputStream();

          int ch;
          while ((ch = is.read()) != -1) {
              // Each byte becomes one char, so multi-byte text is not decoded.
              sb.append((char) ch);
          }
          // convert response to string
          if (sb.length() > 0) {
              ret = sb.toString();
          }
          System.out.println("subID returned: " + ret);
      }
      catch (Exception e) {}

      try
      {
         if (is != null) {
            is.close();
         }
         if (c != null) {
            c.close();
         }
         is = null;
         c = null;
      } catch (Exception ig) {}
      return ret;
   }

   // Builds the request URL based on parameters
   public void buildRequestUrl(String ownerId)
   {
      // Append the parameters
      requestUrl = new StringBuffer(String.valueOf(serverUrl)).append(
      (String.valueOf(serverUrl).indexOf("?") != -1) ? "&instanceIdentifier=" : "?instanceIdentifier=").append(urlEncode(instanceId)).append(
      "&ownerIdentifier=").append(urlEncode(ownerId)).toString();
      System.out.println(requestUrl);
   }


   // Sends a subscription request to the URL built using the buildRequestUrl() function above
   public void sendRequest()
   {
      // Reset status
      status = 1;
      // Reset response
      response = null;

      HttpConnection c = null;
      InputStream is = null;

      System.out.println(requestUrl);

      StringBuffer sb = new StringBuffer();
      int ch = -1;
      int scx = -1;
      int fcx = -1;
      int statusEnd = -1;
      try
      {
         c = (HttpConnection) Connector.open(requestUrl);
         // Getting the InputStream will open the connection
         // and read the HTTP headers.
         is = ((InputConnection) c).openInputStream();

          // The status is parsed as the body streams in: each ':' ends a candidate prefix that is
          // compared against the whole text so far.
          while ((ch = is.read()) != -1) {
              sb.append((char) ch);
              scx += 1;
              // Find the status in the response until it is known
              if (statusEnd == -1 && sb.charAt(scx) == ':')
              {
                // The first colon decides SUCCESS or FAILURE; any other first token leaves status
                // at 1, and later colons are ignored.
                if (fcx == -1)
                {
                  String tszt = sb.toString();
                  if (tszt.equals("FAILURE:"))
                  {
                    fcx = scx;
                    continue;
                  }
                  if (tszt.equals("SUCCESS:"))
                  {
                    statusEnd = scx;
                    status = 12;
                  }
                  continue;
                }

                // We have already found the failure prefix, find the error
                statusEnd = scx;
                String tszt = sb.toString();
                if (tszt.equals("FAILURE:EXPIRED:"))
                {
                  status = 5;
                }
                else
                {
                  if (tszt.equals("FAILURE:DB_ERROR:"))
                  {
                    status = 4;
                  }
                  else
                  {
                    if (tszt.equals("FAILURE:INVALID_OWNERIDENTIFIER:"))
                    {
                      status = 6;
                    }
                    else
                    {
                      if (tszt.equals("FAILURE:INVALID_INSTANCEIDENTIFIER:"))
                      {
                        status = 7;
                      }
                      else
                      {
                        if (tszt.equals("FAILURE:NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER:"))
                        {
                          status = 8;
                        }
                        else
                        {
                          if (tszt.equals("FAILURE:NO_OWNERIDENTIFIER:"))
                          {
                            status = 9;
                          }
                          else
                          {
                            if (tszt.equals("FAILURE:NO_INSTANCEIDENTIFIER:"))
                            {
                              status = 10;
                            }
                            else
                            {
                              status = 11;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
          } // While

          // Now store our complete response
          response = sb.toString();

        } // Try
        catch (Exception e) {
           // A failure that has not been categorized yet
           if (status == 1)
           {
             // A network error keeps a status already parsed from the body, and otherwise records
             // 3.
             status = 3;
           }
        } //catch

        try
        {
           if (is != null) {
              is.close();
           }
           if (c != null) {
              c.close();
           }
           is = null;
           c = null;
        } catch (Exception ignore) {}


   }

  /**
   * Letters, digits and -_. pass through and space becomes '+'; any other char keeps only its low
   * byte, so 'é' (e9) becomes %e9.
   */
  private static String urlEncode(String url) {
      if (url == null) {
          return null;
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < url.length(); i++) {
          char c = url.charAt(i);
          if (c == '-' || c == '_' || c == '.' || (c >= 'a' && c <= 'z') ||
              (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
          {
              sb.append(c);
          } else if (c == ' ') {
              sb.append('+');
          } else {
              /* NOTE: Only the last two hex digits of the
                 character are written.
              */
              String s = Integer.toHexString(c);
              if (s != null && s.length() > 0) {
                  sb.append('%');
                  if (s.length() > 1) {
                      sb.append(s.charAt(s.length() - 2));
                  } else {
                      sb.append('0');
                  }
                  sb.append(s.charAt(s.length() - 1));
              }
          } // if
      } // for
      return sb.toString();
  } // urlEncode
}

/*
 * Entry point: sets the HTTP and HTTPS properties to false, then builds the injection context.
 */
package za.co.seltavia.web.server;

import com.guicedee.guicedinjection.GuiceContext;

public class BootWebServer
{
    public static void main(String[] args)
    {
        System.setProperty("HTTP_ENABLED","false");
        System.setProperty("HTTPS_ENABLED","false");
        GuiceContext.instance()
                    .inject();
    }
}

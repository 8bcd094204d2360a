/*
 * Converts between full server URLs and the protocol-less server names the app stores.
 * stripProtocol keeps the authority and path of a URL that has a scheme and returns other input
 * unchanged. addProtocol chooses http or https from the server version in AppParameters.
 */
package com.renbenor.androidclient.util;

import com.renbenor.androidclient.data.AppParameters;

import java.net.URI;
import java.net.URISyntaxException;

public class RenbenorUrlUtils {
	public static String stripProtocol(String serverUrl) throws RenbenorException {

        URI uri = null;
        String serverUrlNoProtocol;
        String scheme;

        try {
            uri = new URI(serverUrl);
        } catch (URISyntaxException e) {
            RenbenorException.throwException(719, "Invalid url %s", serverUrl);
        }

        scheme = uri.getScheme();

        // A name without a protocol, such as "host:8443", parses as an opaque URI with no authority.
        if (scheme != null && uri.getAuthority() != null) {
            //Persist domain, subdomains and port
            serverUrlNoProtocol = uri.getAuthority() + uri.getPath();
        } else {
            // Input without a scheme and authority is returned exactly as given, including any
            // surrounding whitespace.
            serverUrlNoProtocol = serverUrl;
        }

        return serverUrlNoProtocol;
    }

    public static String addProtocol(String serverName) {

        String protocol = "https";
        String [] version = null;
        AppParameters params = AppParameters.getInstance();

        if (params != null && params.getServerVersion() != null){
            version = params.getServerVersion().split("\\.");
        }

        // Only the first two dot-separated parts are compared: "5.3.1" gives http, while "6.0", a
        // bare "5" or a missing version gives https.
        if(version != null && version.length >= 2) {
            protocol = ((version[0].equals("5") && version[1].equals("5")) ||
                    ((version[0].equals("5") && version[1].equals("4")) ||
                            (version[0].equals("5") && version[1].equals("3")) ||
                            (version[0].equals("5") && version[1].equals("2")) ||
                            (version[0].equals("5") && version[1].equals("1")) ||
                            (version[0].equals("5") && version[1].equals("0")))) ? "http" : "https";
        }

        return protocol + "://" + serverName;
    }
}

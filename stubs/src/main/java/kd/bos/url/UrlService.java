// Stand-in for the host platform's URL service: addresses under the request context's client URL.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    /** The client URL without its closing slash (http://localhost:8080/ierp). */
    public static String getDomainContextUrl() {
        String url = RequestContext.get().getClientUrl();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** A full image address: an absolute URL as it is, a path under the domain URL. */
    public static String getImageFullUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}

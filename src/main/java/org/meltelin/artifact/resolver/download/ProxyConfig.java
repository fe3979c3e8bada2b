package org.meltelin.artifact.resolver.download;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Proxy settings handed in by the library's caller; an instance without host or port means no proxy.
 */
@Getter
@Setter
@ToString(exclude = "password")
@EqualsAndHashCode
public class ProxyConfig implements Serializable {

    private String scheme = "http";
    private String host;
    private int port = -1;
    private String username;
    private String password;

    /**
     * Comma-separated hosts to reach without proxy (as for NO_PROXY).
     */
    private String nonProxyHosts;

    /**
     * @return true when scheme, host and port are given.
     */
    public boolean isValid() {
        return StringUtils.isNoneBlank(scheme, host) && port > 0;
    }

    /**
     * @return the proxy as URL, {@code scheme://[user:password@]host:port}, for HTTP_PROXY and HTTPS_PROXY.
     */
    public String getProxyString() {
        final String credentials = StringUtils.isBlank(username) ? ""
                : username + (password == null ? "" : ":" + password) + "@";
        return scheme + "://" + credentials + host + ":" + port;
    }
}

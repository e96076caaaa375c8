/*
 * Decides which WebView URLs count as trusted. A URL is trusted only when its scheme is https and
 * its host is the built-in host, one of its subdomains, or in the allowed set. The allowed set is
 * the host of the SDK API base URL plus each entry of the "trustedWebHosts" SDK parameter. That
 * set is rebuilt from SdkContext on every check, so a parameter change applies to the next call. A
 * looser test that needs only an http or https scheme is used for navigation.
 */
package com.telnorel.publishsdk.internal.web;

import com.telnorel.publishsdk.internal.core.SdkContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * WebView URL 信任策略。
 */
final class TrustedUrlPolicy {
    /**
     * Source of the API base URL and SDK parameters; a null argument falls back to the shared
     * instance, so this is never null.
     */
    private final SdkContext sdkContext;

    public TrustedUrlPolicy() {
        this(SdkContext.getInstance());
    }

    TrustedUrlPolicy(SdkContext sdkContext) {
        this.sdkContext = sdkContext == null ? SdkContext.getInstance() : sdkContext;
    }

    public Set<String> allowedHosts() {
        Set<String> hosts = new HashSet<String>();
        addHost(hosts, extractHost(sdkContext.getApiBaseUrl()));
        for (String host : trustedHosts()) {
            addHost(hosts, normalizeHost(host));
        }
        return hosts;
    }

    public boolean isAllowedUrl(String url) {
        // Same rule as isTrustedSecureUrl, so a plain http URL on a trusted host is refused.
        return isTrustedSecureUrl(url);
    }

    /** 高权限JS命令只允许SDK内置或参数明确声明的HTTPS域名触发 */
    public boolean isTrustedSecureUrl(String url) {
        String host = extractHost(url);
        // Allowed hosts match exactly after lowercasing, and the port is ignored. A listed "a.com"
        // does not admit "b.a.com"; only the built-in host also admits subdomains.
        return "https".equals(schemeOf(url))
                && (isBuiltInHost(host) || allowedHosts().contains(host));
    }

    /** 仅用于WebView导航/资源请求放行，不授予JS桥或脚本能力 */
    public boolean isHttpUrl(String url) {
        return isHttpScheme(url);
    }

    private List<String> trustedHosts() {
        List<String> hosts = new ArrayList<String>();
        // The parameter may be an Iterable, a comma-separated string, or a Map whose values are
        // used; any other type or absence adds no hosts. Blank items are dropped later by addHost.
        Object raw = sdkContext.getSdkParams().get("trustedWebHosts");
        if (raw instanceof Iterable) {
            for (Object item : (Iterable<?>) raw) {
                if (item != null) {
                    hosts.add(String.valueOf(item));
                }
            }
        } else if (raw instanceof String) {
            for (String item : ((String) raw).split(",")) {
                hosts.add(item);
            }
        } else if (raw instanceof Map) {
            for (Object item : ((Map<?, ?>) raw).values()) {
                if (item != null) {
                    hosts.add(String.valueOf(item));
                }
            }
        }
        return hosts;
    }

    private void addHost(Set<String> hosts, String host) {
        if (host != null && host.length() > 0) {
            hosts.add(host);
        }
    }

    private String extractHost(String url) {
        try {
            // URI.getHost leaves out port and user info; an unparsable URL or one with no host
            // gives "".
            return toLowerTrim(new URI(url == null ? "" : url.trim()).getHost());
        } catch (Exception e) {
            return "";
        }
    }

    /** 判断是否为APP内置可信域名白名单 */
    static boolean isBuiltInHost(String host) {
        String h = host == null ? "" : host.trim().toLowerCase(Locale.US);
        // Uses a dot suffix, so "x.sdk-host.example" matches but "xsdk-host.example" does not.
        return "sdk-host.example".equals(h)
                || h.endsWith(".sdk-host.example");
    }

    private boolean isHttpScheme(String url) {
        String scheme = schemeOf(url);
        return "http".equals(scheme) || "https".equals(scheme);
    }

    private String normalizeHost(String host) {
        String value = toLowerTrim(host);
        if (value.length() == 0) {
            return "";
        }
        // Entries written as full URLs go through URI parsing; bare entries lose path and port by
        // hand, for example " Api.Host.com:8443/v1 " becomes "api.host.com".
        if (value.contains("://")) {
            return extractHost(value);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        int colon = value.indexOf(':');
        return colon >= 0 ? value.substring(0, colon) : value;
    }

    private String toLowerTrim(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    private String schemeOf(String url) {
        try {
            String scheme = new URI(url == null ? "" : url.trim()).getScheme();
            // A URL with no scheme, such as "" or a relative path, gives "", which neither scheme
            // test accepts.
            return scheme == null ? "" : scheme.toLowerCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }
}

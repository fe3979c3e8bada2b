package org.meltelin.artifact.resolver.download;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.meltelin.core.util.FileUtils;

/**
 * Holds the proxy and authentication configuration.
 */
@Slf4j
public class WebAccess {

    /**
     * Both stay null when no valid proxy is configured. credentialsProvider is set only when a
     * non-blank proxy username is given.
     */
    private final HttpHost proxy;
    private final CredentialsProvider credentialsProvider;

    @Getter
    private final ProxyConfig proxyConfig;

    /**
     * proxyConfig must be non-null because isValid is called on it. When it is invalid,
     * getProxyConfig returns null.
     */
    public WebAccess(ProxyConfig proxyConfig) {
        log.debug("Setting up proxy credentials for downloader.");
        if (proxyConfig.isValid()) {
            log.info("Using proxy: {}://{}:{}.", proxyConfig.getScheme(), proxyConfig.getHost(), proxyConfig.getPort());
            this.proxyConfig = proxyConfig; //setting up proxy
            this.proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getScheme());

            if (!StringUtils.isBlank(proxyConfig.getUsername())) {
                log.info("Using proxy user: [{}].", proxyConfig.getUsername());
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // The scope of the proxy host offers these credentials to the proxy alone.
                credentialsProvider.setCredentials(new AuthScope(this.proxy),
                        new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()));
                this.credentialsProvider = credentialsProvider;
            } else {
                this.credentialsProvider = null;
            }
        } else {
            log.info("No valid proxy configured. Operating without proxy.");
            //Not configuring proxy
            this.proxyConfig = null;
            this.proxy = null;
            this.credentialsProvider = null;
        }
    }

    /**
     * Creates a request configuration for requests using the configured proxy.
     *
     * @return the request configuration
     */
    public RequestConfig getProxyRequestConfig() {
        // Without a proxy, an empty request config is returned, so requests go directly to the
        // target host.
        if (proxy != null) {
            return RequestConfig.custom().setProxy(proxy).build();
        }
        return RequestConfig.custom().build();
    }

    public WebSession createSession() {
        return new WebSession(this);
    }

    /**
     * Owns one HttpClient for its whole lifetime, so close must be called, e.g. via
     * try-with-resources, to release its connections.
     */
    public static class WebSession implements Closeable {

        private final CloseableHttpClient httpClient;
        private final WebAccess webAccess;
        private RequestConfig requestConfig;

        public WebSession(WebAccess webAccess) {
            this.webAccess = webAccess;
            this.httpClient = createHttpClient();
        }

        @Override
        public void close() throws IOException {
            this.httpClient.close();
        }

        private CloseableHttpClient createHttpClient() {
            final HttpClientBuilder httpClientBuilder = HttpClients.custom();
            // All three timeouts become 10 × 1000 = 10000 ms.
            final int timeOutInSeconds = 10;
            /*
             * Timeouts:
             * ConnectTimeout: time to establish the connection with the remote host;
             *                 a value of 0 means the timeout is not used, a negative value means the system's TCP timeout is used
             * SocketTimeout: the time of inactivity to be waited for packets to be received once a connection is established;
             *                an interval of no data flowing across the socket to time out or a timeout of zero is interpreted
             *                as an infinite timeout
             * ConnectionRequestTimeout: the time a connection request manager waits to obtain a connection;
             *                           a timeout value of zero is interpreted as an infinite timeout
             */
            // The proxy config is the base, so each request keeps both the proxy and the timeouts.
            requestConfig = RequestConfig.copy(this.webAccess.getProxyRequestConfig())
                    .setConnectTimeout(1000 * timeOutInSeconds)
                    .setConnectionRequestTimeout(1000 * timeOutInSeconds)
                    .setSocketTimeout(1000 * timeOutInSeconds)
                    .setContentCompressionEnabled(false)
                    .build();

            httpClientBuilder.setDefaultRequestConfig(requestConfig);

            // disable gzip compression enabled by default
            httpClientBuilder.disableContentCompression();

            // The provider is set only when a proxy user was configured. Otherwise no credentials
            // are offered.
            if (this.webAccess.credentialsProvider != null) {
                httpClientBuilder.setDefaultCredentialsProvider(this.webAccess.credentialsProvider);
            }

            return httpClientBuilder.build();
        }

        /**
         * Only status 200 counts as success. Any other status is logged and handed to
         * errorConsumer while the response is still open, so errorConsumer must be non-null then.
         * Exceptions yield empty without calling it.
         */
        public @NonNull Optional<String> downloadToUtf8String(String uri, Consumer<HttpResponse> errorConsumer) {
            final HttpGet get = new HttpGet(uri);
            get.setConfig(requestConfig);
            final HttpClientContext context = new HttpClientContext();
            try (CloseableHttpResponse response = httpClient.execute(get, context)) {
                final StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        IOUtils.copyLarge(response.getEntity().getContent(), bos);
                        // The body is decoded as UTF-8 whatever charset the response declares.
                        return Optional.of(bos.toString(StandardCharsets.UTF_8));
                    }
                }
                log.info("Cannot download URI [{}]. Site returned: {}", uri, response.getStatusLine());
                errorConsumer.accept(response);
                return Optional.empty();
            } catch (Exception ex) {
                log.info("Cannot download uri [{}]. Request timed out.", uri, ex);
                return Optional.empty();
            }
        }

        /**
         * Same contract as downloadToUtf8String, but the body is written to file and that same
         * file is returned on success.
         */
        public Optional<File> downloadFile(String uri, File file, Consumer<HttpResponse> errorConsumer) {
            long downloadStartTime, downloadEndTime;
            double totalTimeSeconds, fileSizeKB;

            final HttpGet get = new HttpGet(uri);
            get.setConfig(requestConfig);
            final HttpClientContext context = new HttpClientContext();

            // start timer
            downloadStartTime = System.nanoTime();
            // The timer starts before execute, so the measured time includes connection setup and
            // waiting for the response, not just the transfer.
            try (CloseableHttpResponse response = httpClient.execute(get, context)) {
                final StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    FileUtils.copyInputStreamToFile(response.getEntity().getContent(), file);

                    // stop timer
                    downloadEndTime = System.nanoTime();
                    // convert to seconds
                    totalTimeSeconds = (downloadEndTime - downloadStartTime) / 1e9;
                    // For example, 2048000 bytes gives 2000.00 KB, and in 4 s that is logged as
                    // about 500.00 KB/s.
                    fileSizeKB = Files.size(file.toPath()) / 1024.0;

                    log.debug("Finished download stats: uri [{}] to file [{}] of size [{}]KB in [{}]s at approx [{}]KB/s.",
                            uri,
                            file,
                            String.format("%.2f", fileSizeKB),
                            String.format("%.3f", totalTimeSeconds),
                            String.format("%.2f", fileSizeKB / totalTimeSeconds)
                    );

                    return Optional.of(file);
                }
                log.info("Cannot download URI [{}]. Site returned: [{}].", uri, response.getStatusLine());
                errorConsumer.accept(response);
                return Optional.empty();
            } catch (Exception ex) {
                log.info("Cannot download uri [{}]. Request timed out or unknown error.", uri, ex);
                return Optional.empty();
            }
        }
    }

}

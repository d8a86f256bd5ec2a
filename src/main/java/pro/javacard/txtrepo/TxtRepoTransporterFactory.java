/*
 * Decides which remote repositories get the base64-decoding transporter: only http or https
 * repositories whose lower-cased host is in the set read once from Hosts at construction. Any
 * other repository raises NoTransporterException, leaving it to other factories. Each accepted
 * repository gets a transporter with a slash-terminated base URI, its own request timeout, and an
 * HttpClient shared by all repositories with the same proxy and connect timeout.
 */
package pro.javacard.txtrepo;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.aether.ConfigurationProperties;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.spi.connector.transport.Transporter;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transfer.NoTransporterException;
import org.eclipse.aether.util.ConfigUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link TxtRepoTransporter} instances for explicitly configured
 * HTTP and HTTPS hosts. All other repositories are left to other factories.
 */
@Named("txtrepo")
@Singleton
public final class TxtRepoTransporterFactory implements TransporterFactory {

    private static final Logger log = LoggerFactory.getLogger(TxtRepoTransporterFactory.class);

    private static final Set<String> PROTOCOLS = Set.of("http", "https");

    private final Set<String> hosts;
    /**
     * Concurrent set whose add returns true only the first time, so activation is logged once per
     * host even under parallel calls.
     */
    private final Set<String> announced = ConcurrentHashMap.newKeySet();
    /**
     * One client per proxy and connect timeout, built lazily by computeIfAbsent and kept for the
     * factory's lifetime.
     */
    private final Map<ClientKey, HttpClient> clients = new ConcurrentHashMap<>();

    /**
     * The request timeout stays out of the key because it is applied per request, not on the
     * client.
     */
    private record ClientKey(Proxy proxy, Duration connectTimeout) {
    }

    public TxtRepoTransporterFactory() {
        hosts = Hosts.configured();
        // Shows that the extension is registered and which release is running.
        String version = TxtRepoTransporterFactory.class.getPackage().getImplementationVersion();
        log.info(version == null ? "txtrepo extension loaded" : "txtrepo {} loaded", version);
    }

    @Override
    public Transporter newInstance(RepositorySystemSession session, RemoteRepository repository)
            throws NoTransporterException {
        // Lower-cased to match the lower-case entries produced by Hosts.
        String host = repository.getHost().toLowerCase(Locale.ROOT);
        if (!PROTOCOLS.contains(repository.getProtocol().toLowerCase(Locale.ROOT)) || !hosts.contains(host)) {
            throw new NoTransporterException(repository);
        }
        if (announced.add(host)) {
            log.info("txtrepo activated for {}", host);
        }
        var key = new ClientKey(repository.getProxy(),
                timeout(session, repository, "aether.connector.connectTimeout", ConfigurationProperties.DEFAULT_CONNECT_TIMEOUT));
        var requestTimeout = timeout(session, repository, "aether.connector.requestTimeout",
                ConfigurationProperties.DEFAULT_REQUEST_TIMEOUT);
        return new TxtRepoTransporter(baseUri(repository), clients.computeIfAbsent(key, TxtRepoTransporterFactory::client), requestTimeout);
    }

    @Override
    public float getPriority() {
        return 10;
    }

    private static URI baseUri(RemoteRepository repository) throws NoTransporterException {
        String url = repository.getUrl();
        try {
            return new URI(url.endsWith("/") ? url : url + "/");
        } catch (URISyntaxException e) {
            throw new NoTransporterException(repository, e);
        }
    }

    private static HttpClient client(ClientKey key) {
        Proxy proxy = key.proxy();
        // Without a repository proxy, the JVM default selector applies; otherwise every request
        // goes through that one proxy address.
        ProxySelector selector = proxy == null ? ProxySelector.getDefault()
                : ProxySelector.of(new InetSocketAddress(proxy.getHost(), proxy.getPort()));
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(key.connectTimeout())
                .proxy(selector)
                .build();
    }

    private static Duration timeout(RepositorySystemSession session, RemoteRepository repository, String property, int fallback) {
        // The repository-specific key, such as aether.connector.requestTimeout.central, is checked
        // before the general key, then the fallback; values are milliseconds.
        return Duration.ofMillis(ConfigUtils.getInteger(session, fallback, property + "." + repository.getId(), property));
    }
}

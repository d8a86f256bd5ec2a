/*
 * Tests the text-repository transporter against a loopback HTTP server that serves files from a
 * temporary directory. One-time setup writes the files, including a Base64-armored jar, and starts
 * the server. Before each test, the system properties point the transporter at that directory as
 * the home and allow only the loopback host. After each test, the properties are restored. Each
 * test builds a fresh transporter through the factory and checks downloads, probes, error
 * classification, connection reuse, refused deploys and host filtering.
 */
package pro.javacard.txtrepo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.eclipse.aether.spi.connector.transport.Transporter.ERROR_NOT_FOUND;
import static org.eclipse.aether.spi.connector.transport.Transporter.ERROR_OTHER;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.spi.connector.transport.GetTask;
import org.eclipse.aether.spi.connector.transport.PeekTask;
import org.eclipse.aether.spi.connector.transport.PutTask;
import org.eclipse.aether.spi.connector.transport.Transporter;
import org.eclipse.aether.transfer.NoTransporterException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxtRepoTransporterTest {

    /**
     * Filled from a Random seeded with 1, so the bytes repeat on every run; MIME encoding of 1000
     * bytes gives 1336 characters, wrapped at 76 into 18 CRLF-separated lines, so decoding must
     * span line breaks.
     */
    private static final byte[] JAR = new byte[1000];
    /**
     * Differs from JAR, so a test can tell which armored file the transporter read.
     */
    private static final byte[] OTHER_JAR = "stored under .b64".getBytes(StandardCharsets.UTF_8);
    private static final byte[] POM = "<project/>\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Static, so all tests share one directory; it holds the served files and also serves as the
     * home in configure().
     */
    @TempDir
    static Path root;
    static HttpServer server;
    /**
     * Remote port of every request; the handler runs on the server's thread, not the test's, hence
     * a concurrent set.
     */
    static final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();

    /**
     * Cloned when each test instance is built, before configure() changes anything, so restore()
     * undoes that test's settings.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @BeforeAll
    static void serve() throws IOException {
        new Random(1).nextBytes(JAR);
        Path repo = Files.createDirectories(root.resolve("repo"));
        Files.write(repo.resolve("x-1.jar.txt"), Base64.getMimeEncoder().encode(JAR));
        Files.write(repo.resolve("x-1.jar.b64"), Base64.getMimeEncoder().encode(OTHER_JAR));
        Files.write(repo.resolve("x-1.pom"), POM);

        // Port 0 takes any free port; tests read the real one from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            clientPorts.add(exchange.getRemoteAddress().getPort());
            // Through a proxy the request line holds the whole URL; the path alone picks the file.
            String path = exchange.getRequestURI().getPath();
            // Dropping the leading slash keeps the path relative, so "/repo/x-1.pom" resolves to
            // root/repo/x-1.pom.
            Path file = root.resolve(path.substring(1));
            // gone.pom and broken.pom need no file; they fix the statuses the classification test
            // expects as not-found and other.
            int status = path.endsWith("gone.pom") ? 410 : path.endsWith("broken.pom") ? 500
                    : Files.isRegularFile(file) ? 200 : 404;
            // A failed GET gets an error page, larger than the client buffers on its own.
            byte[] body = !exchange.getRequestMethod().equals("GET") ? new byte[0]
                    : status == 200 ? Files.readAllBytes(file) : new byte[1 << 16];
            // A length of -1 tells the server there is no body, as for HEAD requests; 0 would mean
            // a chunked body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void configure() {
        // No hosts file of the user who runs the tests takes part.
        System.setProperty("user.home", root.toString());
        System.setProperty("txtrepo.hosts", "127.0.0.1");
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void downloadDecodesArmoredJarAndServesPomVerbatim() throws Exception {
        // Only x-1.jar.txt exists for the jar, so matching JAR shows the armored file was fetched
        // and decoded; the pom has no armored copy.
        Transporter transporter = transporter(local());
        assertArrayEquals(JAR, get(transporter, "x-1.jar"));
        assertArrayEquals(POM, get(transporter, "x-1.pom"));
    }

    @Test
    void suffixPropertyNamesTheArmoredFile() throws Exception {
        // Under this suffix, x-1.jar.b64 is read instead of x-1.jar.txt, so OTHER_JAR comes back.
        System.setProperty("txtrepo.suffix", ".b64");
        assertArrayEquals(OTHER_JAR, get(transporter(local()), "x-1.jar"));
    }

    @Test
    void peekProbesSuffixedNameAndErrorsAreClassified() throws Exception {
        Transporter transporter = transporter(local());
        // The server answers 404 for x-1.jar itself, so success here means the probe asked for the
        // suffixed name.
        transporter.peek(new PeekTask(URI.create("x-1.jar")));

        var missing = assertThrows(Exception.class, () -> transporter.peek(new PeekTask(URI.create("missing.pom"))));
        assertEquals(ERROR_NOT_FOUND, transporter.classify(missing));
        var gone = assertThrows(Exception.class, () -> get(transporter, "gone.pom"));
        assertEquals(ERROR_NOT_FOUND, transporter.classify(gone));
        var broken = assertThrows(Exception.class, () -> get(transporter, "broken.pom"));
        assertEquals(ERROR_OTHER, transporter.classify(broken));
    }

    @Test
    void failedDownloadLeavesConnectionForNextRequest() throws Exception {
        Transporter transporter = transporter(local());
        // Cleared here so that only this test's requests count.
        clientPorts.clear();
        assertThrows(Exception.class, () -> get(transporter, "missing.pom"));
        assertArrayEquals(POM, get(transporter, "x-1.pom"));
        // One port means both requests shared one connection, so the 64 KiB error body did not
        // leave it unusable.
        assertEquals(1, clientPorts.size());
    }

    @Test
    void deployIsRefused() throws Exception {
        Transporter transporter = transporter(local());
        assertThrows(UnsupportedOperationException.class,
                () -> transporter.put(new PutTask(URI.create("x-1.jar")).setDataBytes(JAR)));
    }

    @Test
    void onlyConfiguredHttpHostsAreServed() throws Exception {
        // Mixed case here and in the https URL below checks that host matching ignores case.
        System.setProperty("txtrepo.hosts", "LocalHost");
        assertThrows(NoTransporterException.class, () -> transporter(repository("http://example.org/repo")));
        // Rejected by scheme even though the host is allowed.
        assertThrows(NoTransporterException.class, () -> transporter(repository("ftp://localhost/repo")));
        assertNotNull(transporter(repository("https://LOCALHOST/repo")));
    }

    @Test
    void hostsAreJoinedFromPropertyAndFile(@TempDir Path home) throws IOException {
        // The expected set shows that "#" starts a comment, commas and whitespace split names,
        // empty entries drop out, names are lowercased and property entries join the file's.
        Files.createDirectories(home.resolve(".m2"));
        Files.writeString(home.resolve(".m2/txtrepo.hosts"), String.join("\n",
                "# mirrors, not old.example.com",
                "Repo.Example.com, b.example.com  # second",
                "",
                "   # only a comment",
                "c.example.com\td.example.com",
                ""));
        // Overrides configure(), so the file is read from this test's own directory.
        System.setProperty("user.home", home.toString());
        System.setProperty("txtrepo.hosts", " E.example.com,,f.example.com");
        assertEquals(Set.of("repo.example.com", "b.example.com", "c.example.com", "d.example.com",
                "e.example.com", "f.example.com"), Hosts.configured());
    }

    @Test
    void downloadGoesThroughRepositoryProxy() throws Exception {
        // The .invalid domain never resolves, so the JAR can arrive only through the proxy, which
        // serves by path.
        System.setProperty("txtrepo.hosts", "txt.invalid");
        var repository = new RemoteRepository.Builder(repository("http://txt.invalid/repo"))
                .setProxy(new Proxy("http", "127.0.0.1", server.getAddress().getPort()))
                .build();
        assertArrayEquals(JAR, get(transporter(repository), "x-1.jar"));
    }

    private static RemoteRepository local() {
        return repository("http://127.0.0.1:" + server.getAddress().getPort() + "/repo");
    }

    private static RemoteRepository repository(String url) {
        return new RemoteRepository.Builder("test", "default", url).build();
    }

    private static Transporter transporter(RemoteRepository repository) throws NoTransporterException {
        // A default session with no settings; refused repositories throw NoTransporterException
        // here.
        return new TxtRepoTransporterFactory().newInstance(new DefaultRepositorySystemSession(), repository);
    }

    private static byte[] get(Transporter transporter, String path) throws Exception {
        // No data file is set, so the download stays in memory for getDataBytes().
        var task = new GetTask(URI.create(path));
        transporter.get(task);
        return task.getDataBytes();
    }
}

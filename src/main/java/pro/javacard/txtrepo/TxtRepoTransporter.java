package pro.javacard.txtrepo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import org.eclipse.aether.spi.connector.transport.AbstractTransporter;
import org.eclipse.aether.spi.connector.transport.GetTask;
import org.eclipse.aether.spi.connector.transport.PeekTask;
import org.eclipse.aether.spi.connector.transport.PutTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A read only Maven transporter which decodes base64 encoded artifacts
 * from plain text files.
 */
final class TxtRepoTransporter extends AbstractTransporter {

    private static final Logger log = LoggerFactory.getLogger(TxtRepoTransporter.class);

    /**
     * File types that are stored base64 encoded. Everything else is served verbatim.
     */
    private static final Set<String> ARMORED = Set.of("jar", "zip");

    private final URI base;
    private final HttpClient client;
    private final Duration requestTimeout;

    /**
     * The encoded artifacts carry this suffix after their real extension,
     * e.g. {@code lib-1.2.3.jar.txt}. Overridable with the system property
     * {@code txtrepo.suffix}.
     */
    private final String suffix = System.getProperty("txtrepo.suffix", ".txt");

    TxtRepoTransporter(URI base, HttpClient client, Duration requestTimeout) {
        this.base = base;
        this.client = client;
        this.requestTimeout = requestTimeout;
    }

    @Override
    protected void implPeek(PeekTask task) throws Exception {
        Target target = target(task.getLocation());
        var request = request(target.url()).method("HEAD", HttpRequest.BodyPublishers.noBody()).build();
        // HEAD only checks existence; for armored files it probes the suffixed name, so a peek
        // succeeds only if the text file exists.
        check(client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode(), target.url());
    }

    @Override
    protected void implGet(GetTask task) throws Exception {
        Target target = target(task.getLocation());
        if (target.encoded()) {
            log.info("txtrepo armored {}", target.url());
        }
        var request = request(target.url()).GET().build();
        // Only a 2xx body is opened as a stream; any other body is read and dropped, so its
        // connection goes back to the shared client before check fails.
        HttpResponse<InputStream> response = client.send(request, info -> info.statusCode() / 100 == 2
                ? HttpResponse.BodySubscribers.ofInputStream() : HttpResponse.BodySubscribers.replacing(null));
        check(response.statusCode(), target.url());

        InputStream body = response.body();
        // The MIME decoder skips line breaks and other non-base64 characters, so wrapped text
        // files decode as well as single-line ones.
        InputStream data = target.encoded() ? Base64.getMimeDecoder().wrap(body) : body;
        // The stream is decoded lazily while copied; a malformed body fails during this copy, not
        // at the status check.
        utilGet(task, data, true, -1, false);
    }

    @Override
    protected void implPut(PutTask task) {
        throw new UnsupportedOperationException("txtrepo is read only");
    }

    @Override
    protected void implClose() {
    }

    @Override
    public int classify(Throwable error) {
        // Missing files are reported as "not found", everything else as a general error.
        return error instanceof FileNotFoundException ? ERROR_NOT_FOUND : ERROR_OTHER;
    }

    /**
     * Where an artifact lives, and whether its bytes are base64 armored there.
     *
     * @param url     The remote file, including the suffix if encoded
     * @param encoded Whether the stored bytes must be base64 decoded
     */
    private record Target(URI url, boolean encoded) {
    }

    /**
     * Resolves the artifact location. Files whose type is in {@link #ARMORED} are
     * looked up with {@link #suffix} appended; all other files map to the plain URI.
     *
     * @param location The Maven resource, e.g. {@code .../lib-1.2.3.jar}
     * @return The remote resource, e.g. {@code .../lib-1.2.3.jar.txt}
     */
    private Target target(URI location) {
        String path = location.toString();
        // The type is taken from the file name only; dots in directory names are ignored.
        boolean encoded = ARMORED.contains(extension(path));
        // A location that is already absolute replaces the base under URI resolution, and a path
        // that starts with a slash replaces the base path.
        return new Target(base.resolve(encoded ? path + suffix : path), encoded);
    }

    /**
     * The file type of {@code path}: the text after the last dot in its file name,
     * e.g. {@code jar} for {@code x-1.jar} and {@code txt} for {@code x.jar.txt},
     * or the empty string when there is no dot at all.
     *
     * @param path The slash separated artifact location
     * @return The lower case file type, empty when the file name has no dot
     */
    private static String extension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Lower cased, so x.JAR is armored like x.jar; a trailing dot gives the empty type.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private HttpRequest.Builder request(URI url) {
        return HttpRequest.newBuilder(url)
                .timeout(requestTimeout)
                // Ask for the body without content encoding (e.g. gzip), so the
                // base64 stream reaches the decoder as is.
                .header("Accept-Encoding", "identity")
                .header("Accept", "text/plain, */*");
    }

    private static void check(int status, URI url) throws IOException {
        // These two map to FileNotFoundException so classify reports them as not found and Maven
        // may try other repositories.
        if (status == 404 || status == 410) {
            throw new FileNotFoundException(url.toString());
        }
        // Any status outside 200 to 299 fails; redirects have already been followed by the client.
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " for " + url);
        }
    }
}

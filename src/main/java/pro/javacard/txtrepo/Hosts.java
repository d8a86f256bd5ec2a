package pro.javacard.txtrepo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Resolves the set of remote hosts that are expected to serve their artifacts
 * as base64 encoded text.
 *
 * <p>Hosts are collected from the system property {@code txtrepo.hosts},
 * the {@code TXTREPO_HOSTS} environment variable and the file
 * {@code $HOME/.m2/txtrepo.hosts}.</p>
 *
 * <p>All sources share the same syntax: names may be separated by commas,
 * whitespace or newlines. In the file, anything following a {@code #} on a
 * line is ignored as a comment. There is no default, so the extension stays
 * dormant unless it was configured explicitly.</p>
 */
final class Hosts {

    private Hosts() {
    }

    /**
     * The hosts which have been explicitly configured, lower case.
     */
    static Set<String> configured() {
        // A set, so a host named in several sources is kept once; order between sources does not
        // matter.
        var hosts = new HashSet<String>();

        add(hosts, System.getProperty("txtrepo.hosts"));
        add(hosts, System.getenv("TXTREPO_HOSTS"));

        // Without user.home this resolves against the working directory, as a relative
        // .m2/txtrepo.hosts.
        var file = Path.of(System.getProperty("user.home", ""), ".m2", "txtrepo.hosts");
        if (Files.isReadable(file)) {
            try {
                for (var line : Files.readAllLines(file)) {
                    int hash = line.indexOf('#');
                    // A line that is only a comment becomes empty and adds nothing.
                    add(hosts, hash < 0 ? line : line.substring(0, hash));
                }
            } catch (IOException ignore) {
                // An unreadable hosts file is ignored.
            }
        }
        return hosts;
    }

    private static void add(Set<String> hosts, String value) {
        if (value == null) {
            return;
        }
        // Runs of separators count as one, but a leading separator yields an empty first element,
        // which the check below drops.
        for (var host : value.split("[,\\s]+")) {
            if (!host.isEmpty()) {
                // Locale.ROOT keeps the lowering stable regardless of the default locale, so it
                // matches the host lowered by the factory.
                hosts.add(host.toLowerCase(Locale.ROOT));
            }
        }
    }
}

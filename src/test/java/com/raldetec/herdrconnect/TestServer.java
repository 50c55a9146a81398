package com.raldetec.herdrconnect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** An in-process SSH server: password and key login, a shell, exec by sh -c and SFTP. */
final class TestServer implements AutoCloseable {
    static final String USER = "herdr";
    static final String PASSWORD = "secret-pw";
    final Path home;
    final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final SshServer sshd = SshServer.setUpDefaultServer();

    TestServer() throws IOException {
        home = Files.createTempDirectory("herdr-home").toRealPath();
        String prefix = "export HOME='" + home + "' HERDR_STATE='" + home + "/.herdr-stub/state.json'; cd \"$HOME\"; ";
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && keys.contains(PublicKeyEntry.toString(key)));
        // ProcessShellFactory runs its command line through /bin/sh -c.
        sshd.setShellFactory(new ProcessShellFactory(prefix + "exec /bin/sh -i 2>&1", "sh"));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(prefix + command, "sh").createShell(channel));
        // SFTP starts in the JVM's folder; the account's home stands in for it.
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory() {
            @Override public Command createSubsystem(ChannelSession channel) throws IOException {
                return new SftpSubsystem(channel, this) { { defaultDir = home; } };
            }
        }));
        sshd.start();
    }

    int port() { return sshd.getPort(); }

    /** The saveServer message for this server. */
    String profile(String extra) {
        return "{name:'test',host:'127.0.0.1',port:" + port() + ",username:'" + USER + "'" + extra + "}";
    }

    /** Saves this server, connects with its password, trusts its key and waits for the terminal. */
    String connect(Host host, String extra) throws Exception {
        String profile = ((org.json.JSONObject) host.call("saveServer", "{profile:" + profile(extra) + "}")).getString("id");
        String id = ((org.json.JSONObject) host.call("connect", "{profileId:'" + profile + "',secret:'" + PASSWORD + "'}")).getString("id");
        host.press("yes");
        host.waitFor("connected", 60_000, () -> !host.events(id, "connected").isEmpty());
        return id;
    }

    @Override public void close() throws IOException { sshd.stop(true); }
}

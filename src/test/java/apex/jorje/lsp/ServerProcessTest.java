/*
 * Launches the language server as a separate JVM with this test's own Java binary and class path.
 * Its working directory is a temporary copy of the sample workspace, and it speaks LSP over the
 * child's standard streams. The test drives the handshake in the order the server needs:
 * initialize with synchronized init jobs requested, then initialized, then a wait for the
 * doneIndexing notification, then shutdown and exit. It finally checks that the process ended by
 * itself with exit status 0.
 */
package apex.jorje.lsp;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * The server as the editor starts it: its own process in the sfdx project folder, LSP on its
 * standard input and output; initialize, doneIndexing, shutdown, and exit ends the process.
 */
public class ServerProcessTest {

    @Test
    public void theProcessServesInitializeAndEndsOnExit() throws Exception {
        Path root = Files.createTempDirectory("server-process");
        ServerJobsTest.copyResource("sample-workspace", root);
        // Reusing java.home and java.class.path lets the child load the same compiled server and
        // dependencies as the test. Standard error goes to server.log inside the temporary
        // workspace, so standard output carries only LSP messages.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ApexLanguageServerLauncher.class.getName())
                .directory(root.toFile())
                .redirectError(new File(root.toFile(), "server.log"))
                .start();
        try {
            ServerJobsTest.RecordingClient client = new ServerJobsTest.RecordingClient();
            // The child's input stream is the server's standard output and its output stream is
            // the server's standard input, so the launcher reads replies from the first and writes
            // requests to the second.
            Launcher<ServerJobsTest.EditorServer> launcher = Launcher.createLauncher(client,
                    ServerJobsTest.EditorServer.class, process.getInputStream(), process.getOutputStream());
            launcher.startListening();
            ServerJobsTest.EditorServer server = launcher.getRemoteProxy();

            InitializeParams params = new InitializeParams();
            params.setRootPath(root.toString());
            JsonObject options = new JsonObject();
            options.addProperty("enableSynchronizedInitJobs", true);
            params.setInitializationOptions(options);
            InitializeResult result = server.initialize(params).get(120, TimeUnit.SECONDS);
            assertThat(result.getCapabilities().getHoverProvider().getLeft(), is(true));
            server.initialized(new InitializedParams());
            // poll returns null if no doneIndexing arrives within the timeout, which fails this
            // assertion.
            assertThat(client.doneIndexing.poll(120, TimeUnit.SECONDS), is(notNullValue()));

            server.shutdown().get(30, TimeUnit.SECONDS);
            server.exit();
            // waitFor returns false if the process is still running after 30 seconds, and
            // exitValue would then throw, so the order of these two checks matters.
            assertThat(process.waitFor(30, TimeUnit.SECONDS), is(true));
            assertThat(process.exitValue(), is(0));
        } finally {
            // Runs on success too. For a process that has already exited it has no effect, and
            // after a failed assertion it keeps the child from outliving the test.
            process.destroyForcibly();
        }
    }
}

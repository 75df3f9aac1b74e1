/*
 * Runs child JVMs with the jar that holds TableGoAgent as a Java agent and checks their combined
 * stdout and stderr. One test launches with -javaagent twice. The first run uses a temporary
 * working directory whose lib/db holds the H2 jar, a text file and a .jar that is not a zip. The
 * second uses a directory without lib/db. The other test attaches the same jar through jcmd to a
 * running JVM that waits on standard input. Helpers build each java command with this test's code
 * location as the classpath.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TableGoAgentIT {
    /**
     * Code source path of TableGoAgent, used both as the -javaagent value and as the jar given to
     * jcmd.
     */
    private static final String JAR = location(TableGoAgent.class);
    private static final String AGENT = "-javaagent:" + JAR;

    @Test
    public void premainAppendsTheJarsOfLibDb() throws Exception {
        Path app = Files.createTempDirectory("app");
        Path db = Files.createDirectories(app.resolve("lib/db"));
        Files.copy(Path.of(location(org.h2.Driver.class)), db.resolve("h2.jar"));
        Files.writeString(db.resolve("notes.txt"), "no jar");
        Files.writeString(db.resolve("broken.jar"), "no zip");
        // The child classpath is only this test's location, and the test expects H2 to be reached
        // through the jars in lib/db.
        String out = output(java(app, AGENT, "TableGoAgentIT$Query"));
        assertTrue(out, out.contains("result 42") && out.contains("/lib/db/h2.jar"));
        // The broken jar is expected to yield a SEVERE log line, while the text file must not be
        // mentioned at all.
        assertTrue(out, out.contains("SEVERE") && !out.contains("notes.txt"));

        out = output(java(Files.createTempDirectory("bare"), AGENT, "TableGoAgentIT$Query"));
        assertTrue(out, out.contains("No suitable driver"));
    }

    @Test
    public void agentmainPrintsClassesLoadedAfterTheAttach() throws Exception {
        Process app = java(Path.of("."), "TableGoAgentIT$Attached");
        app.getInputStream().read(); // waits until it runs
        new ProcessBuilder(bin("jcmd"), "" + app.pid(), "JVMTI.agent_load", JAR)
                .inheritIO().start().waitFor();
        // Closing stdin ends System.in.read in Attached, so Late is first loaded only after the
        // agent has been attached.
        app.getOutputStream().close();
        String out = output(app);
        assertTrue(out, out.contains("SufMainAgent transform Class: TableGoAgentIT$Late"));
    }

    public static class Query {
        public static void main(String[] args) throws Exception {
            ResultSet result = DriverManager.getConnection("jdbc:h2:mem:").createStatement()
                    .executeQuery("select 6 * 7");
            result.next();
            System.out.println("result " + result.getInt(1));
        }
    }

    public static class Attached {
        public static void main(String[] args) throws Exception {
            System.out.println("ready");
            System.in.read();
            new Late();
        }
    }

    public static class Late {
    }

    private static Process java(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(bin("java"), "-cp", location(Query.class)));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets the captured output include log lines, and the working
        // directory decides which lib/db the child sees.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    private static String output(Process process) throws Exception {
        // Reads until the child closes its output, which in effect waits for the process to
        // finish, and decodes with the platform charset.
        return new String(process.getInputStream().readAllBytes());
    }

    private static String bin(String tool) {
        return Path.of(System.getProperty("java.home"), "bin", tool).toString();
    }

    private static String location(Class<?> type) {
        // For a class loaded from a jar this is the jar file, and for one loaded from a directory
        // it is that directory.
        return type.getProtectionDomain().getCodeSource().getLocation().getPath();
    }
}

package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * What the tests share: an H2 server with the schema, a configuration made from the sample one,
 * PAR jars compiled from src/test/par, and RMServer and ResMgrController in child JVMs.
 */
public class TestSupport
{
    public static final String USER = "ovsausr";
    public static final String PASSWORD = "PASSWORD";

    /** Starts an H2 TCP server on a free port, with the schema loaded into database ovsa. */
    public static Server startDatabase(File dir) throws Exception
    {
        Server server = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir.getAbsolutePath(), "-ifNotExists").start();
        try (Connection con = connect(server))
        {
            RunScript.execute(con, new FileReader("src/main/resources/sql/resmgr.sql"));
        }
        return server;
    }

    public static Connection connect(Server server) throws Exception
    {
        return DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/ovsa;MODE=Oracle", USER, PASSWORD);
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes dir/resmgr.xml: the sample configuration with the given ports and dir/var as its var
     * directory, then each (old, new) pair of replacements applied.
     */
    public static File writeConfig(File dir, int dbPort, int rmPort, String... replacements) throws Exception
    {
        dir.mkdirs();
        String var = new File(dir, "var").getAbsolutePath();
        String xml = new String(Files.readAllBytes(Paths.get("conf/resmgr.xml")), StandardCharsets.UTF_8)
                .replace("<Port>3099</Port>", "<Port>" + rmPort + "</Port>")
                .replace("<Param name=\"port_number\">1521</Param>", "<Param name=\"port_number\">" + dbPort + "</Param>")
                .replace(">var/log<", ">" + var + "/log<")
                .replace(">var<", ">" + var + "<");
        for (int i = 0; i < replacements.length; i += 2)
            xml = xml.replace(replacements[i], replacements[i + 1]);
        File config = new File(dir, "resmgr.xml");
        Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return config;
    }

    /**
     * Compiles the sources under src/test/par/&lt;sourceDir&gt; and writes their classes, and the
     * files under its META-INF, into &lt;varDir&gt;/par/&lt;jarName&gt;.
     */
    public static File buildPar(File varDir, String jarName, String sourceDir) throws Exception
    {
        Path sources = Paths.get("src/test/par", sourceDir);
        Path classes = Files.createTempDirectory("par");
        List<String> args = new ArrayList<String>(Arrays.asList("-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
        try (Stream<Path> files = Files.walk(sources))
        {
            args.addAll(files.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IllegalStateException("PAR sources do not compile");
        File jar = new File(varDir, "par/" + jarName);
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
        {
            for (Path root : new Path[] {classes, sources})
            {
                try (Stream<Path> files = Files.walk(root))
                {
                    for (Path file : files.filter(Files::isRegularFile).filter(p -> !p.toString().endsWith(".java")).collect(Collectors.toList()))
                    {
                        out.putNextEntry(new JarEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                        out.write(Files.readAllBytes(file));
                    }
                }
            }
        }
        return jar;
    }

    /** A program of this project in a child JVM, its output read as it comes. */
    public static class Child
    {
        public final Process process;
        private final StringBuffer output = new StringBuffer();

        public Child(String... command) throws Exception
        {
            List<String> line = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
            line.addAll(Arrays.asList(command));
            process = new ProcessBuilder(line).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                    for (String text = in.readLine(); text != null; text = in.readLine())
                        output.append(text).append('\n');
                }
                catch (Exception e)
                {
                    // the child ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits until the output holds the text, or the child ends, or 30 seconds pass. */
        public boolean awaitOutput(String text) throws Exception
        {
            long end = System.currentTimeMillis() + 30000;
            while (output.indexOf(text) < 0 && process.isAlive() && System.currentTimeMillis() < end)
                Thread.sleep(50);
            Thread.sleep(100);
            return output.indexOf(text) >= 0;
        }

        /** Waits up to 30 seconds for the end; the exit code. */
        public int awaitEnd() throws Exception
        {
            if (!process.waitFor(30, TimeUnit.SECONDS))
                process.destroyForcibly();
            Thread.sleep(100);
            return process.exitValue();
        }

        public String output()
        {
            return output.toString();
        }
    }

    /** Starts RMServer with the configuration in a child JVM and waits for "Ready.". */
    public static Child startServer(File config) throws Exception
    {
        Child server = new Child("com.hp.ov.activator.resmgr.kernel.RMServer", config.getPath());
        if (!server.awaitOutput("Ready."))
            throw new IllegalStateException("RMServer did not start: " + server.output());
        return server;
    }

    /** Runs ResMgrController with the command against the configuration's folder. */
    public static Child controller(File configDir, String command) throws Exception
    {
        Child controller = new Child("-Dactivator.dir.config=" + configDir.getPath(), "com.hp.ov.activator.resmgr.rmi.ResMgrController", command);
        controller.awaitEnd();
        return controller;
    }

    public static HPIAResourceManager lookup(int port) throws Exception
    {
        return (HPIAResourceManager) Naming.lookup("//localhost:" + port + "/HPIAResourceManager");
    }
}

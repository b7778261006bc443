package co.renvarel.cdap;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: runs host commands and returns the result lines other than "ok".
 */
public final class HostSession {
  private HostSession() {
  }

  /**
   * Runs the commands on a new host in this JVM, with its streams in a new temporary folder.
   */
  public static List<String> run(String... commands) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Standalone(Files.createTempDirectory("streams").toFile())
      .run(new BufferedReader(new StringReader(Joiner.on('\n').join(commands))), new PrintStream(out, true));
    return results(out.toString("UTF-8"));
  }

  /**
   * Runs the commands on a host in a child JVM: a second client of the same store.
   */
  public static List<String> runInChild(String... commands) throws IOException, InterruptedException {
    Process process = new ProcessBuilder(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"),
      "-Dampool.server.address.port=" + System.getProperty("ampool.server.address.port"),
      Standalone.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try (OutputStream in = process.getOutputStream()) {
      in.write(Joiner.on('\n').join(commands).getBytes(Charsets.UTF_8));
    }
    String out = CharStreams.toString(new InputStreamReader(process.getInputStream(), Charsets.UTF_8));
    process.waitFor();
    return results(out);
  }

  private static List<String> results(String out) {
    List<String> lines = new ArrayList<>();
    Collections.addAll(lines, out.split("\n"));
    lines.removeAll(Collections.singleton("ok"));
    return lines;
  }
}

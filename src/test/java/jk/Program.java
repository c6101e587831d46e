package jk;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program's main in its own JVM, as the README's command does, and reads what it prints.
 */
public class Program implements Closeable {
	private final Process process;
	private final File out;

	public Program(Class<?> main, String... env) throws IOException {
		out = File.createTempFile("program", ".out");
		out.deleteOnExit();
		// Same JDK and classpath as the test, so the main class and its libraries resolve.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), main.getName());
		// env holds name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < env.length; i += 2) {
			pb.environment().put(env[i], env[i + 1]);
		}
		// Output goes to a file rather than a pipe, so a child that prints a lot never blocks.
		process = pb.redirectErrorStream(true).redirectOutput(out).start();
	}

	/** All it printed once text shows, it ends, or 15 s pass. */
	public String await(String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		String s;
		do {
			// Returns early if the child exits.
			process.waitFor(200, TimeUnit.MILLISECONDS);
			s = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		} while (!s.contains(text) && process.isAlive() && System.currentTimeMillis() < end);
		return s;
	}

	public void close() {
		process.destroy();
	}
}

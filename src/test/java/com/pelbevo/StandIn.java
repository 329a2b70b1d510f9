/*
 * Starts the server process, waits until it reports listening, and keeps every line it prints so a
 * test can look for the requests it expects. A test creates one before the app reaches server.url,
 * reads its output through log() and requests(), and calls close() to end the process. A
 * background thread keeps appending output lines throughout.
 */
package com.pelbevo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs stubs/WidgetServer.java as `java stubs/WidgetServer.java PORT DATA` on the port of the
 * system property server.url, with a copy of stubs/data that a test may change.
 */
public final class StandIn implements AutoCloseable {
	public final Path data;
	private final Process process;
	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	public StandIn() throws IOException, InterruptedException {
		// Each instance works on its own copy of the data files, so a test's changes stay in that
		// copy.
		data = Files.createTempDirectory("stand-in");
		try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
			for (Path file : files.collect(Collectors.toList()))
				Files.copy(file, data.resolve(file.getFileName()));
		}
		String port = String.valueOf(URI.create(System.getProperty("server.url")).getPort());
		// Uses the java launcher of the JVM running the tests, which can run a single source file
		// directly.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Error output joins the same stream, so start-up errors also reach the log.
		process = new ProcessBuilder(java, "stubs/WidgetServer.java", port, data.toString()).redirectErrorStream(true).start();
		// The reader drains the output for the life of the process. Without it, a full pipe could
		// stall the server.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine())
					lines.add(line);
			} catch (IOException e) {
				// the process ended
			}
		});
		// As a daemon, the reader does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Polls every 50 ms for up to a minute. A process that exits first, or a timeout, throws
		// with all output so far.
		long end = System.currentTimeMillis() + 60000;
		while (!log().contains("listening on " + port)) {
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IOException("the stand-in did not start: " + log());
			Thread.sleep(50);
		}
	}

	/** Everything the stand-in printed: a line for each request it took. */
	public String log() {
		// Iterating a synchronized list needs its lock held, or a line added meanwhile could throw
		// ConcurrentModificationException.
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	/** The request lines that hold all the given parts. */
	public List<String> requests(String... parts) {
		List<String> found = new ArrayList<>();
		synchronized (lines) {
			for (String line : lines) {
				boolean all = true;
				for (String part : parts)
					all &= line.contains(part);
				if (all)
					found.add(line);
			}
		}
		return found;
	}

	@Override
	public void close() {
		process.destroy();
	}
}

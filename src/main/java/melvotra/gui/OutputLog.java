package melvotra.gui;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Copies the program's standard output and error to a log file, so that a session can be looked at
 * after the program ended. The log is {@link #getLogFile(String) name.log} in the temporary folder.
 */
public class OutputLog
{
	private static PrintStream s_out, s_err;
	private static OutputStream s_file;

	/** Writes everything to both streams. */
	private static class Tee extends OutputStream {
		private final OutputStream d_a, d_b;

		Tee(OutputStream a, OutputStream b) {
			d_a = a;
			d_b = b;
		}

		@Override
		public void write(int b) throws IOException {
			d_a.write(b);
			d_b.write(b);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			d_a.write(buf, off, len);
			d_b.write(buf, off, len);
		}

		@Override
		public void flush() throws IOException {
			d_a.flush();
			d_b.flush();
		}
	}

	public static Path getLogFile(String name) {
		return Path.of(System.getProperty("java.io.tmpdir"), name + ".log");
	}

	/** Starts logging the output of the program of the given name.
	 * @return true if logging started, false if it was running already or the log could not be opened
	 */
	public static synchronized boolean begin(String name) {
		if(s_file != null) {
			return false;
		}
		try {
			Path log = getLogFile(name);
			Files.createDirectories(log.getParent());
			s_file = new FileOutputStream(log.toFile());
		}
		catch(IOException e) {
			System.err.println("Output log not started: " + e);
			return false;
		}
		s_out = System.out;
		s_err = System.err;
		System.setOut(new PrintStream(new Tee(s_out, s_file), true));
		System.setErr(new PrintStream(new Tee(s_err, s_file), true));
		return true;
	}

	/** Stops logging: the standard streams are put back and the log is closed. */
	public static synchronized void end() {
		if(s_file == null) {
			return;
		}
		System.out.flush();
		System.err.flush();
		System.setOut(s_out);
		System.setErr(s_err);
		try {
			s_file.close();
		}
		catch(IOException e) {
			System.err.println("Output log not closed: " + e);
		}
		s_file = null;
	}
}

/*
 * Runs the service in a daemon thread on a free port, with a logger that records each line, then
 * sends gzipped jobs over sockets. Each test checks the files and log lines the job leaves behind.
 * The switches are static, so they are reset before every test.
 */
package selbelia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceAppTest {

	private static final int W = 16, H = 16, N = 3;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> LINES = new CopyOnWriteArrayList<>();

	private int port;

	@Before
	public void startService() throws Exception {
		ServiceApp.DO_LOGGING = false;
		ServiceApp.DO_VIDEO = true;
		ServiceApp.DO_FRAMES = false;

		ServerSocket server = new ServerSocket(0);
		port = server.getLocalPort();
		Logging logger = new Logging() {
			@Override
			public void log( String msg ) {
				LINES.add(msg);
			}
		};
		Thread serving = new Thread(() -> ServiceApp.serve(server, logger));
		serving.setDaemon(true);
		serving.start();
	}

	// Sends one job as a client would, cut to its first sendBytes bytes (all with -1),
	//		and returns once the service closes the connection.
	private void sendJob( String path, int sendBytes ) throws Exception {
		// Layout is five little-endian ints (frame count, width, height, frames per second 5, path
		// length), one int per path char, then N frames of W*H*3 bytes: 20 + 4*len + 3*16*16*3 =
		// 20 + 4*len + 2304.
		ByteBuffer job = ByteBuffer.allocate(20 + 4*path.length() + N*W*H*3).order(ByteOrder.LITTLE_ENDIAN);
		job.putInt(N).putInt(W).putInt(H).putInt(5).putInt(path.length());
		for (char ch : path.toCharArray()) {
			job.putInt(ch);
		}
		// Frame 0's first row, the bottom one, is red in BGR order; all else is grey.
		for (int i = 0;  job.hasRemaining();  i++) {
			// Because i counts from the frame data's start, the first 48 bytes are frame 0's first
			// row, and i%3 == 2 selects the red byte of each BGR pixel.
			boolean firstRow = i < W*3;
			job.put((byte)(firstRow? (i%3 == 2? 255 : 0) : 128));
		}

		try (Socket socket = new Socket("localhost", port)) {
			GZIPOutputStream out = new GZIPOutputStream(socket.getOutputStream());
			out.write(job.array(), 0, sendBytes < 0? job.capacity() : sendBytes);
			// finish writes the gzip trailer without closing the socket, shutdownOutput ends the
			// input, and the read blocks until the service closes, so the job's files are complete
			// when sendJob returns.
			out.finish();
			socket.shutdownOutput();
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void videoJobWritesMovieAndLogsEachFrame() throws Exception {
		ServiceApp.DO_LOGGING = true;
		File movie = new File(tmp.getRoot(), "out.mov");

		sendJob(movie.getPath(), -1);

		byte[] head = new byte[16];
		try (InputStream in = new FileInputStream(movie)) {
			assertEquals(16, in.read(head));
		}
		// A QuickTime or MP4 file starts with a box whose type "ftyp" sits at bytes 4 to 7.
		assertTrue(new String(head, StandardCharsets.ISO_8859_1).contains("ftyp"));
		assertTrue(LINES.stream().anyMatch(l -> l.startsWith(VideoJobHandler.VJ_TAG + " frame 2:  tGet=")));
		assertTrue(LINES.stream().anyMatch(l -> l.startsWith(VideoMaker.VM_TAG + " frame 2:  t-gen=")));
	}

	@Test
	public void framesJobWritesPngsAndAttributes() throws Exception {
		ServiceApp.DO_FRAMES = true;
		ServiceApp.DO_VIDEO = false;
		File movie = new File(tmp.getRoot(), "out.mov");

		sendJob(movie.getPath(), -1);

		File dir = new File(movie.getPath() + ".frames");
		BufferedImage first = ImageIO.read(new File(dir, "Frame00000.png"));
		// Row H-1 is the image's bottom, so red there shows the first data row is drawn at the
		// bottom.
		assertEquals(0xFF0000, first.getRGB(0, H-1) & 0xFFFFFF);
		assertEquals(0x808080, first.getRGB(0, 0) & 0xFFFFFF);
		assertTrue(new File(dir, "Frame00002.png").isFile());
		assertTrue(new File(dir, "Attributes.xml").isFile());

		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "Attributes.properties"))) {
			props.load(in);
		}
		assertEquals(""+N, props.getProperty("FrameCount"));
		assertEquals(""+W, props.getProperty("Width"));
		assertEquals(""+H, props.getProperty("Height"));
		assertEquals("5", props.getProperty("FPS"));
		assertFalse(movie.exists());
	}

	@Test(timeout = 20000)
	public void failedJobsAreLoggedAndNextJobServed() throws Exception {
		// Cut in the second frame: the frame before it still makes a finished video.
		String cut = new File(tmp.getRoot(), "cut.mov").getPath();
		// Header plus one full frame plus 10 bytes, so the stream ends 10 bytes into frame 1.
		sendJob(cut, 20 + 4*cut.length() + W*H*3 + 10);
		// The test's timeout bounds this poll.
		while (!LINES.contains(VideoMaker.VM_TAG + " done: N=1")) {
			Thread.sleep(20);
		}

		// The directory "no" is never created, so this job is expected to fail.
		sendJob(new File(tmp.getRoot(), "no/such.mov").getPath(), -1);

		// A failed job is logged after its connection closes, so look once the next job is served.
		File movie = new File(tmp.getRoot(), "next.mov");
		sendJob(movie.getPath(), -1);
		assertTrue(movie.length() > 0);
		assertTrue(LINES.stream().anyMatch(l -> l.startsWith("ServiceApp: job failed: ") && l.contains(VideoMaker.VM_TAG + " failure: ")));
		assertTrue(LINES.stream().anyMatch(l -> l.contains("Client input ends early")));
	}

}

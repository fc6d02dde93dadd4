/*
 * Serves one client connection by unwrapping the socket stream with gzip and reading a header of
 * frame count, width, height, frame rate and output path. It then streams raw frames into a
 * FrameQueue while a second thread builds a VideoMaker that drains that queue. All of the work
 * happens inside the constructor, which returns only after both sides finish and turns a recorded
 * VideoMaker failure into an IOException.
 */
package selbelia;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

public class VideoJobHandler {

	public static final String VJ_TAG = "Video Job Handler";

	private final Logging LOG;

	private final Socket CC_SOCKET;

	private final InputStream IN_FROM_CLIENT;

	/**
	 * Scratch space reused by every readInt call for the four bytes of one integer.
	 */
	private final byte[] READ_BUF;

	private final int N_FRAMES;		// Frame count
	private final int W, H;			// Image width, height
	private final int FPS;			// Frames/sec
	private final String DOT_MOV_PATH;

	private final FrameQueue FRAME_QUEUE;

	private VideoMaker videoGen;
	private boolean videoGenDone;

	private final int FRAME_BUF_SIZE;
	/**
	 * Running count of bytes taken from the decompressed stream, header integers included; it is
	 * logged when the job ends and when a read fails.
	 */
	private int nRead;

	private void log( String msg ) {
		LOG.log(msg);
	}

	private void logt( String msg ) {
		log(VJ_TAG + msg);
	}

	private void logc( String msg ) {
		if (ServiceApp.DO_LOGGING) {
			log(msg);
		}
	}

	private void logct( String msg ) {
		if (ServiceApp.DO_LOGGING) {
			logt(msg);
		}
	}

	/**
	 * VideoMaker does all its encoding inside its constructor, so this run returns only once the
	 * queue is drained or the job has failed.
	 */
	private final Thread VIDEO_GEN_THREAD = new Thread() {
		@Override
		public void run() {
			VideoJobHandler THIS_VJH = VideoJobHandler.this;

			THIS_VJH.videoGen = new VideoMaker(W, H, FPS,
											   DOT_MOV_PATH,
											   FRAME_QUEUE,
										 	   LOG);
			// videoGen is assigned before this call, so the constructor can safely read
			// videoGen.failure once awaitVideoGenDone returns.
			THIS_VJH.notifyVideoGenDone();
		}
	};

	public VideoJobHandler( Socket socket, Logging logger ) throws IOException, InterruptedException {

		LOG = logger;

		logt(" starts.");
		long startNanos = System.nanoTime();

		CC_SOCKET = socket;

		InputStream inStream = CC_SOCKET.getInputStream();
		IN_FROM_CLIENT = new GZIPInputStream(inStream);

		READ_BUF = new byte[4];

		// Read top-level parameters: frame count, W, H, FPS, .mov-file
		N_FRAMES = readInt();

		W = readInt();
		H = readInt();
		FPS = readInt();

		DOT_MOV_PATH = readString();

		LOG.log(String.format("VideoJobHandler: N=%d (W,H)=(%d,%d) FPS=%d  Video file: %s", N_FRAMES, W, H, FPS, DOT_MOV_PATH));

		// Three bytes per pixel; for example, 640x480 gives 921600 bytes per frame buffer.
		FRAME_BUF_SIZE = W * H *3;	// Frame size, bytes
		FRAME_QUEUE = new FrameQueue(FRAME_BUF_SIZE);

		nRead = 0;

		// Started before any frame is read, so frames are encoded while the client is still
		// sending.
		VIDEO_GEN_THREAD.start();

		readFramesFromClient();

		logt(" receiver done: nRead="+nRead);

		// Wait for VIDEO_GEN_THREAD to finish up.
		awaitVideoGenDone();
		if (videoGen.failure != null) {
			throw new IOException(VideoMaker.VM_TAG + " failure: " + videoGen.failure, videoGen.failure);
		}

		long endNanos = System.nanoTime();
		int tjob = (int)((endNanos-startNanos)/1000);
		logt(String.format(" generator done:  t=" + tjob));

		IN_FROM_CLIENT.close();
	}

	private synchronized void notifyVideoGenDone() {
		this.videoGenDone = true;
		this.notify();
	}

	/**
	 * The loop guards against spurious wakeups, and because the flag is set under the same monitor
	 * before notify, a generator that finishes before this wait begins is still seen.
	 */
	private synchronized void awaitVideoGenDone() throws InterruptedException {
		while (!this.videoGenDone) {
			this.wait();
		}
	}

	// Read the frames, stuff them into FRAME_QUEUE.
	// 		VIDEO_GEN_THREAD runs concurrently to extract them and produce the video file.
	// 		The queue is closed even when the client's input ends early, so VIDEO_GEN_THREAD finishes.
	//
	protected void readFramesFromClient() throws IOException, InterruptedException {
		try {
			for ( int f = 0;  f != N_FRAMES;  f++ ) {
				byte[] F_PIXELS = FRAME_QUEUE.allocItem();

				long t0= System.nanoTime();

				readFrameFromClient(F_PIXELS);
				long t1 = System.nanoTime();

				FRAME_QUEUE.addFrame(F_PIXELS);
				long t2 = System.nanoTime();

				if (ServiceApp.DO_LOGGING) {
				    int tget = (int)((t1-t0)/1000);
				    int tput = (int)((t2-t1)/1000);

				    logt(String.format(" frame %d:  tGet=%d  tPut=%d", f, tget, tput));
				}
			}
		} finally {
			FRAME_QUEUE.closeQueue();
		}
	}

	protected void readFrameFromClient( byte[] pixels ) throws IOException {
		int size = FRAME_BUF_SIZE;

		int i = 0;
		// A single read may return fewer bytes than asked, so this repeats until the frame buffer
		// is full; a result of zero or -1 counts as end of input.
		while (i != size) {
			int n = IN_FROM_CLIENT.read(pixels, i, size-i);
			if (0 >= n) {
				throw new IOException("Client input ends early");
			}
			i += n;
			nRead += n;
		}
	}

	/**
	 * Strings arrive as a length followed by one four-byte integer per UTF-16 code unit.
	 */
	protected String readString () throws IOException {
		int n = readInt();

		char[] sbuf = new char[n];

		for ( int i = 0;  i != n;  i++ ) {
			int ch = readInt();
			// Accepts only values 0 to 65535; negative values fail too, since masking clears their
			// upper bits.
			if ((ch&0xFFFF) != ch) {
				throw new IOException("Invalid string character.");
			}
			sbuf[i] = (char) ch;
		}

		return new String(sbuf);
	}

	protected int readInt() throws IOException {
		int ival = -1;

		try {

			byte[] BUF = this.READ_BUF;

			int i = 0;
			while (i != 4) {
				int n = IN_FROM_CLIENT.read(BUF, i, 4-i);
				if (0 >= n) {
					throw new IOException("Client input ends early");
				}
				i += n;

				this.nRead += n;
			}

			// Little-endian assembly: BUF[3] is the high byte and keeps its sign, so bytes 10 00
			// 00 00 give 16 and FF FF FF FF give -1.
			ival = BUF[3];
			ival <<= 8;  ival |= BUF[2]&0xFF;
			ival <<= 8;  ival |= BUF[1]&0xFF;
			ival <<= 8;  ival |= BUF[0]&0xFF;

		} catch (IOException iox) {

			log( "####  Client IOException nRead="+this.nRead );

			throw iox;
		}

		return ival;
	}

}

/*
 * Drains raw frames from a FrameQueue until it returns null, turning each into a BufferedImage.
 * Depending on ServiceApp flags, each image is encoded into a video file at the given path, saved
 * as a numbered PNG beside that path, or both. The whole run happens in the constructor, so
 * constructing blocks until the queue is exhausted. Any Throwable is caught and stored in failure
 * rather than thrown.
 */
package selbelia;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class VideoMaker {

	public static final String VM_TAG = "VideoMaker/Consumer";

	private final int W, H;
	private final int FPS;
	private final Logging LOG;

	private final String DOT_MOV_PATH;
	private final FrameQueue FRAME_QUEUE;

	protected Throwable failure;	// Why the job failed, else null

	private void log( String msg ) {
		LOG.log(msg);
	}

	private void logt( String msg ) {
		log(VM_TAG+msg);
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
	
	public VideoMaker(  int width,
			 			int height,
			 			int fps,
			 			String moviePath,
			 			FrameQueue frameQueue,
			 			Logging logger ) {

		LOG = logger;
		W = width;
		H = height;
		FPS = fps;

		DOT_MOV_PATH = moviePath;
		FRAME_QUEUE = frameQueue;

		makeVideoFile();
	}

	// Consume frames from FRAME_QUEUE, assemble them into video format.
	//
	protected void makeVideoFile() {
		try {

			// The writer exists only when DO_VIDEO is set, and each use of it below is guarded by
			// the same flag.
			IMediaWriter writer = ServiceApp.DO_VIDEO? ToolFactory.makeWriter(DOT_MOV_PATH) : null;

			IRational FPS_IR = IRational.make(FPS,1);
			if (ServiceApp.DO_VIDEO) {
				writer.addVideoStream(0, 0, FPS_IR, W, H);
			}

			logt(" starts.");
			int f = 0;
			byte[] fpixels = FRAME_QUEUE.getNextFrame();
			while (fpixels != null) {
				long t0 = System.nanoTime();

				BufferedImage FRAME = makeImage(fpixels);

				// Presentation time comes from the frame index; at 30 FPS, frame 45 gets 1500 ms.
				long T_MS = (long)((double)(1000*f)/FPS);

				if (ServiceApp.DO_VIDEO) {
					writer.encodeVideo( 0, FRAME, T_MS, TimeUnit.MILLISECONDS );
				}

				if (ServiceApp.DO_FRAMES) {
					putImage(DOT_MOV_PATH + ".frames", f, FRAME);
				}

				// The pixels were already copied into FRAME, so the buffer is handed back to the
				// queue here.
				FRAME_QUEUE.freeItem(fpixels);
				long t1 = System.nanoTime();
				int tgen = (int)((t1-t0)/1000);

				logct(String.format(" frame %d:  t-gen=%d", f, tgen));

				fpixels = FRAME_QUEUE.getNextFrame();
				f++;
			}

			if (ServiceApp.DO_VIDEO) {
				writer.close();
			}

			if (ServiceApp.DO_FRAMES) {

				Properties props = new Properties();

				props.setProperty("Path",	 		 	DOT_MOV_PATH);
				// f now equals the number of frames consumed.
				props.setProperty("FrameCount", 	 	""+f);
				props.setProperty("Width", 			 	""+W);
				props.setProperty("Height",	 		 	""+H);
				props.setProperty("FPS", 			 	""+FPS);

				// Both attribute files are written into the same .frames directory that holds the
				// PNGs.
				File propsFile = new File( DOT_MOV_PATH + ".frames/Attributes.properties" );
				OutputStream out = new FileOutputStream(propsFile);
				props.store( out, "Video Generator Settings");
				out.close();

				propsFile = new File( DOT_MOV_PATH + ".frames/Attributes.xml" );
				out = new FileOutputStream(propsFile);
			    props.storeToXML( out, "Video Generator Settings" );
			    out.close();
			}

			logt(" done: N="+f);

		} catch (Throwable t) {
			// Any error, runtime ones included, ends the job here and is left in failure for the
			// owner to check.
			failure = t;
			logt(" failure:");
			for (StackTraceElement ste : t.getStackTrace()) {
				log(ste.toString());
			}
		}
	}

	// Assumes a byte[] image with BGR pixel interleaving & reverse-line order
	private BufferedImage makeImage( byte[] pixels ) throws IOException {

		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);

		byte[] imageBytes = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

		final int ROW_SZ = W*3;
		final int TOTAL_SZ = H*ROW_SZ;
		final int LAST_ROW_IX = TOTAL_SZ-ROW_SZ;

		// Input row y lands in image row H-1-y; with W=2 and H=4, ROW_SZ is 6 and LAST_ROW_IX is
		// 18, so row 0 goes to offset 18 and row 3 to offset 0. Bytes within a row are copied
		// unchanged, matching the B, G, R byte order of TYPE_3BYTE_BGR.
		for ( int y=0;  y!=H;  y++ ) {
			int P_BASE = y*ROW_SZ;
			int IMG_BASE = LAST_ROW_IX-P_BASE;
			System.arraycopy(pixels, P_BASE,
							 imageBytes, IMG_BASE,
							 ROW_SZ);
		}

		return image;
	}

	/*
	 *  I/O support for frame files.
	 */

	protected static void putImage( String DIR, int f, BufferedImage image ) throws IOException {

		ImageIO.write(image, "png", imageFile(DIR, f));
	}

	protected static File imageFile( String DIR, int f ) {
		File FIL = new File(imagePath(DIR, f));

		if (f == 0) {
			FIL.mkdirs();
		}

		return FIL;
	}

	protected static String imagePath( String DIR, int f ) {

		// The index is zero-padded to five digits, so frame 7 becomes Frame00007.png and names
		// sort in frame order.
		String F_TAG = String.format("%05d", f);
		return DIR+"/Frame"+F_TAG+".png";
	}

}

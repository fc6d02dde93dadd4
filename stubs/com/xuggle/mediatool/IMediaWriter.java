// Stand-in for Xuggler, which no registry serves here: writes one video stream to a .mov file,
// handing the encoding on to JCodec (H.264, so width and height must be even).
package com.xuggle.mediatool;

import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.AWTUtil;

public class IMediaWriter {

	private final File FILE;

	private SequenceEncoder encoder;

	IMediaWriter( String path ) {
		FILE = new File(path);
	}

	public int addVideoStream( int inputIndex, int streamId, IRational frameRate, int width, int height ) throws IOException {
		encoder = new SequenceEncoder(NIOUtils.writableChannel(FILE),
									  Rational.R(frameRate.NUM, frameRate.DEN),
									  Format.MOV, Codec.H264, null);
		return streamId;
	}

	// Frames are timed by the stream's frame rate, one after another.
	public void encodeVideo( int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit ) throws IOException {
		// The timestamp is ignored here, unlike Xuggler, which places each frame at it.
		encoder.encodeNativeFrame(AWTUtil.fromBufferedImageRGB(image));
	}

	public void close() throws IOException {
		encoder.finish();
	}

}

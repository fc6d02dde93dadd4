// Stand-in for Xuggler, which no registry serves here: a frame rate as numerator/denominator,
// handed on to JCodec by the stand-in IMediaWriter.
package com.xuggle.xuggler;

public class IRational {

	public final int NUM, DEN;

	private IRational( int num, int den ) {
		NUM = num;
		DEN = den;
	}

	public static IRational make( int num, int den ) {
		return new IRational(num, den);
	}

}

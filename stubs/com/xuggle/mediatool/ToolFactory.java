// Stand-in for Xuggler, which no registry serves here: makes the stand-in IMediaWriter,
// which hands the encoding on to JCodec.
package com.xuggle.mediatool;

public class ToolFactory {

	public static IMediaWriter makeWriter( String path ) {
		return new IMediaWriter(path);
	}

}

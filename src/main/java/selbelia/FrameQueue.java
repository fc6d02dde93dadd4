package selbelia;

import java.util.ArrayDeque;

// Frames pass from the reader (VideoJobHandler) to the consumer (VideoMaker) in the order added.
//		Unbounded, so the reader can finish its job even when the consumer stops draining.
//
public class FrameQueue {

	private final int FRAME_BYTES;

	private final ArrayDeque<byte[]> FRAMES = new ArrayDeque<>();
	private final ArrayDeque<byte[]> FREE_ITEMS = new ArrayDeque<>();

	private boolean closed;

	public FrameQueue( int frameBytes ) {
		FRAME_BYTES = frameBytes;
	}

	/**
	 * Reuses a freed buffer when there is one, so new arrays are made only while none have come
	 * back.
	 */
	public synchronized byte[] allocItem() {
		byte[] item = FREE_ITEMS.poll();
		return (item != null)? item : new byte[FRAME_BYTES];
	}

	public synchronized void freeItem( byte[] item ) {
		FREE_ITEMS.push(item);
	}

	public synchronized void addFrame( byte[] frame ) {
		FRAMES.add(frame);
		this.notifyAll();
	}

	public synchronized void closeQueue() {
		closed = true;
		this.notifyAll();
	}

	// Waits for the next frame; null once the queue is closed and drained.
	public synchronized byte[] getNextFrame() throws InterruptedException {
		// A loop, not an if: wait can return with no new frame and no close.
		while (FRAMES.isEmpty() && !closed) {
			this.wait();
		}
		return FRAMES.poll();
	}

}

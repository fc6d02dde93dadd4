/*
 * Checks that frames come out in the order they were added, that a closed and drained queue yields
 * null, that freed buffers are reused, and that a reader blocks until a frame arrives.
 */
package selbelia;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrameQueueTest {

	@Test
	public void framesComeInOrderThenNullAndFreedItemsAreReused() throws Exception {
		FrameQueue queue = new FrameQueue(6);
		byte[] a = queue.allocItem();
		byte[] b = queue.allocItem();
		assertEquals(6, a.length);

		queue.addFrame(a);
		queue.addFrame(b);
		queue.closeQueue();
		assertSame(a, queue.getNextFrame());
		assertSame(b, queue.getNextFrame());
		assertNull(queue.getNextFrame());

		queue.freeItem(b);
		assertSame(b, queue.allocItem());
	}

	@Test(timeout = 5000)
	public void getNextFrameWaitsForTheReader() throws Exception {
		FrameQueue queue = new FrameQueue(1);
		byte[] frame = queue.allocItem();
		new Thread(() -> {
			try {
				// The delay makes getNextFrame wait first, so a missed notify would hang until the
				// timeout.
				Thread.sleep(100);
			} catch (InterruptedException x) {
			}
			queue.addFrame(frame);
		}).start();
		assertSame(frame, queue.getNextFrame());
	}

}

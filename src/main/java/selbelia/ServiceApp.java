/*
 * Reads the command-line flags into static switches, opens a server socket and serves connections
 * one after another on the calling thread. Each accepted socket is handed to a new VideoJobHandler
 * and is closed as soon as that constructor returns or throws. A failure is logged and the loop
 * goes on to the next connection.
 */
package selbelia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

// The service: takes one video job a connection, one connection after another.
//		Usage: ServiceApp [port] [-log] [-frames] [-novideo]
//
public class ServiceApp {

	public static final int DEFAULT_PORT = 7700;

	/**
	 * Other classes read these switches, and the tests set them directly before each job.
	 */
	public static boolean DO_LOGGING = false;
	public static boolean DO_VIDEO = true;
	public static boolean DO_FRAMES = false;

	public static void main( String[] args ) throws IOException {
		int port = DEFAULT_PORT;
		for (String arg : args) {
			if (arg.equals("-log")) {
				DO_LOGGING = true;
			} else if (arg.equals("-frames")) {
				DO_FRAMES = true;
			} else if (arg.equals("-novideo")) {
				DO_VIDEO = false;
			} else {
				// Any argument that is not a flag is read as the port, and the last one wins; a
				// non-number throws before the socket opens.
				port = Integer.parseInt(arg);
			}
		}

		Logging logger = new Logging();
		ServerSocket server = new ServerSocket(port);
		logger.log("ServiceApp: listening on port " + server.getLocalPort());
		serve(server, logger);
	}

	public static void serve( ServerSocket server, Logging logger ) {
		while (!server.isClosed()) {
			// Closing here is what the client sees as end of stream.
			try (Socket socket = server.accept()) {
				new VideoJobHandler(socket, logger);
			} catch (Exception x) {
				logger.log("ServiceApp: job failed: " + x);
			}
		}
	}

}

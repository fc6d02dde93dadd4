package selbelia;

// One line to standard output a message; both the job's threads log through one Logging.
public class Logging {

	/**
	 * ServiceAppTest overrides this to collect lines instead of printing.
	 */
	public void log( String msg ) {
		System.out.println(msg);
	}

}

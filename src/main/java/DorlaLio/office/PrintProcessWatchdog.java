/*
 * Thread that waits ten seconds and then destroys the given print process, whether or not it has
 * finished; an interrupt skips the destroy.
 */
package DorlaLio.office;

class PrintProcessWatchdog extends Thread {
	final Process		process;
	final LibreOfficeHandler	owner;
	
	PrintProcessWatchdog(LibreOfficeHandler owner,Process process) {
		super();
		this.owner = owner;
		this.process = process;
	}
	
	@Override
	public void run() {
		try {
			sleep(10000);
			process.destroy();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}

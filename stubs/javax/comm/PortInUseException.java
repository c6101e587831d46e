// Stand-in for javax.comm (Sun's Java Communications API, served by no registry): the port is held by another owner.
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String portName) {
		super(portName);
	}
}

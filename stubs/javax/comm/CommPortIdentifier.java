// Stand-in for javax.comm (Sun's Java Communications API, served by no registry): hands the work on to jSerialComm.
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final com.fazecast.jSerialComm.SerialPort port;
	private final String name;

	private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port, String name) {
		this.port = port;
		this.name = name;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ids.add(new CommPortIdentifier(p, p.getSystemPortPath()));
		}
		return ids.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) {
		return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(name), name);
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public String getName() {
		return name;
	}

	/** jSerialComm opens a port exclusively: false means another owner holds it. */
	public SerialPort open(String owner, int timeout) throws PortInUseException {
		if (!port.openPort()) {
			throw new PortInUseException(name);
		}
		return new SerialPort(port, name);
	}
}

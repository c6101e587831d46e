// Stand-in for javax.comm (Sun's Java Communications API, served by no registry): hands the work on to jSerialComm.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

	private final com.fazecast.jSerialComm.SerialPort port;
	private final String name;

	SerialPort(com.fazecast.jSerialComm.SerialPort port, String name) {
		this.port = port;
		this.name = name;
	}

	/**
	 * Ignores the false result from jSerialComm; javax.comm throws
	 * UnsupportedCommOperationException for unsupported settings.
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
		port.setComPortParameters(baudRate, dataBits, stopBits, parity);
	}

	/** As in javax.comm: a read waits up to timeout ms for the first byte. */
	public void enableReceiveTimeout(int timeout) {
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
	}

	public int getReceiveTimeout() {
		return port.getReadTimeout();
	}

	public String getName() {
		return name;
	}

	public int getBaudRate() {
		return port.getBaudRate();
	}

	public int getDataBits() {
		return port.getNumDataBits();
	}

	public int getStopBits() {
		return port.getNumStopBits();
	}

	public int getParity() {
		return port.getParity();
	}

	/** As in javax.comm: a read that times out returns 0 bytes, it does not throw. */
	public InputStream getInputStream() {
		return port.getInputStreamWithSuppressedTimeoutExceptions();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	public void close() {
		port.closePort();
	}
}

/*
 * Serial-port helpers on javax.comm that list which serial ports can be opened, open a port at
 * 9600 baud 8N1, and exchange byte frames. Before writing, sendAndRecv and sendDat drain stale
 * input so that a later read sees only the reply. sendDat also spaces writes per port through the
 * static timePortIO map, and recvDat polls until its buffer fills or a deadline passes. Traffic is
 * logged as hex.
 */
package jk.sp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommPortUtil {
	private final static Logger log = LoggerFactory.getLogger(CommPortUtil.class);


	public static void main(String[] args) {
		try	{
			System.out.println("有效串口:" + CommPortUtil.checkSerialPortStatus());

		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Maps each serial port name to true when it could be opened and closed, or to false when
	 * another owner holds it. Any other error aborts the scan and is logged with
	 * java.library.path, then rethrown.
	 */
	public static Map<String, Boolean> checkSerialPortStatus() throws Exception {
		Map<String, Boolean> ports = new HashMap<String, Boolean>();
		try	{
			Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
			CommPortIdentifier port;
			SerialPort serialPort;
			while (portList.hasMoreElements()) {
				port = portList.nextElement();
				if (CommPortIdentifier.PORT_SERIAL != port.getPortType()) {
					continue;
				}
				
				try {
				serialPort = (SerialPort) port.open(CommPortUtil.class.getSimpleName(), 2000);
				serialPort.close();
				ports.put(port.getName(), true);
				}catch (PortInUseException portInUseException) {
					ports.put(port.getName(), false);
				}
				
			}
		} catch (Exception e) {
			log.error("串口初始化异常， java.library.path=" + System.getProperty("java.library.path"),e);
			throw e;
		}		
		return ports;
	}
	
	public static SerialPort openSerialPort(String portName) throws Exception{
		return openSerialPort(portName, 1000);
	}
	
	public static SerialPort openSerialPort(String portName, int rcvTimeout) throws Exception{
		CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(portName);
		// Waits up to 2000 ms if another owner holds the port.
		SerialPort serialPort = (SerialPort) cpi.open("CommPortUtil", 2000);
		// 参数：波特率、数据位、停止位、验证
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8,
									SerialPort.STOPBITS_1,
									SerialPort.PARITY_NONE);
		serialPort.enableReceiveTimeout(rcvTimeout);
		if (log.isInfoEnabled()) {
			log.info(String.format("成功打开串口: %s[%s,%s,%s,%s]",serialPort.getName(),serialPort.getBaudRate(),serialPort.getDataBits(),serialPort.getStopBits(),serialPort.getParity()));
		}
		return serialPort;		
	}

	//<串口，最后操作时间(ms)>
	static Map<String, Long> timePortIO = new HashMap<String, Long>();
	/**
	 * Drains stale input and writes sBuf if it is non-empty. Then, if rBuf is non-empty, it makes
	 * a single read and returns the byte count, which may be below rBuf.length; without rBuf it
	 * returns 0.
	 */
	public static int sendAndRecv(SerialPort serialPort, byte[] sBuf, byte[] rBuf, int recvTimeout) throws Exception{
		//寄存器串口读取设置，并清空缓冲区
		InputStream is;
		int rto = serialPort.getReceiveTimeout();		
		int len = 0;
		// A 5 ms timeout keeps the drain reads from blocking; the caller's timeout is saved first
		// and restored afterwards.
		serialPort.enableReceiveTimeout(5);
		is = serialPort.getInputStream();
				
		if (is.available() > 0) {
			byte[] buf = new byte[128];
			// Reads 128-byte chunks and stops at the first short chunk, logging only the bytes
			// actually read, at two hex characters per byte.
			do {
				len = is.read(buf);
				if (len <= 0) {
					break;
				}
				log.warn("清空垃圾数据:" + Hex.encodeHexString(buf).substring(0, len * 2));
			} while (len == buf.length);
		}
		is.close();
		serialPort.enableReceiveTimeout(rto);
		
		String reqHex = (sBuf == null) ? "" : Hex.encodeHexString(sBuf);
		String resHex = "";
		int reqLen = (sBuf == null) ? 0 : sBuf.length;
		int resLen = 0;
		
		//发送请求
		if ((sBuf != null) && (sBuf.length > 0)) {
			OutputStream os = serialPort.getOutputStream();
			os.write(sBuf);
			os.close();
		}
		//接收响应数据
		if ((rBuf != null) && (rBuf.length > 0)) {
			// The port keeps recvTimeout after this call; the next call's drain saves and restores
			// whatever timeout is set then.
			serialPort.enableReceiveTimeout(recvTimeout);
			is = serialPort.getInputStream();
			resLen = is.read(rBuf);
			is.close();			
			resHex = Hex.encodeHexString(rBuf).substring(0, resLen * 2);
			log.info(String.format("%s:%s=%s", serialPort.getName(),reqHex,resHex));
			
			// A read that yields no bytes is reported as a timeout, naming the request hex.
			if (resLen <= 0) {
				throw new IOException(String.format("发送[%1$s],接收超时:[%2$dms]", reqHex, serialPort.getReceiveTimeout()));
			}
		} else {
			log.info(String.format("%s:%s", serialPort.getName(), reqLen,reqHex));
		}		
		return resLen;
	}
		
	public static int send(SerialPort serialPort, byte[] sBuf) throws Exception{
		// Write-only: with no receive buffer the read is skipped and the result is 0.
		return sendAndRecv(serialPort,sBuf,null,0);
	}
	
	public static void sendDat(SerialPort serialPort, byte[] sendDat, int minDelayMillis) throws Exception{
		InputStream is = null;
		OutputStream os = null;
		try {
			String pn = serialPort.getName();
			long tm = System.currentTimeMillis();
			//距离上一次读写间隔不足[minDelayMillis]毫秒的延时，避免频繁读写串口
			if (timePortIO.containsKey(pn)) {			
				// Sleeps until minDelayMillis have passed since this port's last recorded write.
				// For example, last at 1000, a delay of 300 and now 1100 give a 200 ms sleep.
				tm = (timePortIO.get(pn) + minDelayMillis) - tm;
				if (tm > 0) {		
					if (log.isDebugEnabled()) {
						log.debug(String.format("发[%1$s]延时[%2$d]毫秒...", pn, tm));
					}
					Thread.sleep(tm);				
				}
			}
			// Recorded before draining and writing, so the next call's spacing is measured from
			// here.
			timePortIO.put(pn, System.currentTimeMillis());
			
			//是否有需要清空的接收缓冲区数据			
			is = serialPort.getInputStream();		
			if (is.available() > 0) {
				// The buffer is sized to the bytes available at first; the loop keeps reading
				// while more are reported.
				byte[] buf = new byte[is.available()];
				do {
					is.read(buf);
					if (log.isDebugEnabled()) {
						log.debug("清空接收缓冲区:" + Hex.encodeHexString(buf));
					}
				} while (is.available() > 0);
			}
			is.close();			
				
			//发送数据	
			if ((sendDat != null) && (sendDat.length > 0)) {
				if (log.isInfoEnabled()) {
					log.info(String.format("发(%1$d):[%2$s]", sendDat.length ,Hex.encodeHexString(sendDat)));
				}
				
				os = serialPort.getOutputStream();
				os.write(sendDat);
				
				os.close();				
			}			
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}		
	}
	
	public static int recvDat(SerialPort serialPort, byte[] recvDat, int timeout) throws Exception{		
		if ((recvDat == null) || (recvDat.length <= 0)) {
			return 0;
		}
		
		InputStream is = null;
		int exp = recvDat.length;
		int len = 0;
		
		try {
			is = serialPort.getInputStream();
			// Polls every 200 ms until recvDat is full or timeout ms pass. A timeout of zero or
			// less returns 0 without reading, and a partly filled buffer is returned without an
			// exception.
			long time = System.currentTimeMillis() + timeout;
			while (time > System.currentTimeMillis()) {
				if (is.available() > 0){
					len += is.read(recvDat,len, exp - len);
					if (len >= exp) {
						// Once the buffer is full, the count of bytes still waiting is added, so
						// the result can exceed recvDat.length: 8 expected with 10 arrived returns
						// 10.
						len +=is.available();
						break;
					}
				}
				
				Thread.sleep(200);
			}			
			is.close();
			
			if (log.isInfoEnabled()) {
				log.info(String.format("收(%1d/%2$d):[%3$s]",len,exp, Hex.encodeHexString(recvDat)));
			}
			
			return len;
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(is);
		}	
	}
}

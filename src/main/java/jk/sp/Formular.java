/*
 * Encodes pulse packets for the control MCU and decodes small values: packet sizes, A/D scaling,
 * BCD digits and the IP text of a socket address. Each pulse encoder multiplies a count by
 * McuPkg_Pl_Factor and writes it as two bytes, low byte first. It writes zero for a winch whose
 * bit in bpqKG is clear.
 */
package jk.sp;

import java.net.SocketAddress;
import java.util.Arrays;

public class Formular {
	public final static byte D_S_PL       = 0x70;//服控脉冲(1组)
	public final static byte D_C_PL       = 0x71; //脉冲(单组)
	
	/**
	 * 计算驱动1组脉冲数据 字节数(含桥驱开关数据)
	 */
	public static int calRunPkgBytes(int jzs) {
		// Seven uses a fixed size; otherwise jzs 2 gives (6 + 14) * 2 + 3 = 43.
		if (jzs == 7) {
			return  0x59;
		} else {
			return (6 + 7 * jzs) * 2 + 1 + 2;
		}
	}
	/**
	 * A/D采样值转实际值
	 */
	public static int calDl_analog2digit(int a_val,int max_val) {
		// Multiplying before dividing by 1024 keeps integer precision: 512 with max_val 200 gives
		// 100.
		return(((max_val)*(a_val))/1024);
	}
	
	public static int McuPkg_Pl_Factor = 10;
	/**
	 * 编码发送给服控MCU的，脉冲1组数据包
	 * @param pl1 第一绞车脉冲
	 * @param pl2 其他绞车脉冲
	 * @param bpqKG 开关位，最低位对应第一绞车
	 */
	public static byte[] encMcuPkg_Pls(int pl1, int[] pl2, int bpqKG) {
		// Seven entries are encoded as six, so pl2[6] is never sent. Bit n+1 of bpqKG gates
		// pl2[n].
		int jzs_ = pl2.length;
		if (jzs_ == 7) {
			jzs_ = 6;
		}
		
		byte[] buf = new byte[1+2*jzs_+2];
		Arrays.fill(buf, (byte)0);
		int idx = 0;
		int pl = 0;
		
		buf[idx++] = D_S_PL;
		
		//绞车1该组脉冲数据
		if ((bpqKG & 0x01) == 0) {
			pl = 0;
		} else {
			pl = pl1 * McuPkg_Pl_Factor;
		}
		// pl1 3000 with bit 0 set gives 30000 = 0x7530, stored as 0x30, 0x75; bits above 16 are
		// dropped.
		buf[idx++] = (byte)(pl & 0xff);
		buf[idx++] = (byte)(pl >> 8 & 0xff);
		//其它绞车数据脉冲
		int jzs = jzs_ - 1;
		for (int n = 0; n <= jzs; n++) {
			bpqKG = bpqKG >> 1;
			if ((bpqKG & 0x01) == 0) {
				pl = 0;
			} else {
				pl = pl2[n] * McuPkg_Pl_Factor;
			}
			
			buf[idx++] = (byte)(pl & 0xff);
			buf[idx++] = (byte)(pl >> 8 & 0xff);
		}
		
		return buf;
	}
	
	/**
	 * 编码发送给服控MCU的脉冲数据包(V2)，含第一绞车和一个其他绞车
	 * @param pl1 第一绞车脉冲
	 * @param pl2 其他绞车脉冲
	 * @param bpqKG 开关位，最低位对应第一绞车
	 */
	public static byte[] encMcuPkg_PlsV2_11(int pl1, int[] pl2, int bpqKG) {
		// Six bytes: header 0x11 0x10, then pl1 and pl2[0]; pl2 is read only when bit 1 is set.
		int jzs_ = 1;
		byte[] buf = new byte[2+2*jzs_+2];
		Arrays.fill(buf, (byte)0);
		int idx = 0;
		int pl = 0;
		
		buf[idx++] = 0x11;
		buf[idx++] = 0x10;
		
		//绞车1该组脉冲数据
		if ((bpqKG & 0x01) == 0) {
			pl = 0;
		} else {
			pl = pl1 * McuPkg_Pl_Factor;
		}
		buf[idx++] = (byte)(pl & 0xff);
		buf[idx++] = (byte)(pl >> 8 & 0xff);
		//其它绞车数据脉冲
		int jzs = jzs_ - 1;
		for (int n = 0; n <= jzs; n++) {
			bpqKG = bpqKG >> 1;
			if ((bpqKG & 0x01) == 0) {
				pl = 0;
			} else {
				pl = pl2[n] * McuPkg_Pl_Factor;
			}
			
			buf[idx++] = (byte)(pl & 0xff);
			buf[idx++] = (byte)(pl >> 8 & 0xff);
		}
		
		return buf;
	}
	/**
	 * 编码发送给服控MCU的，1个绞车脉冲包
	 * @param jzh 绞车号 ，从0开始
	 * @param pl  脉冲数
	 * @param bpqKG 开关位，第jzh位对应该绞车
	 */
	public static byte[] encMcuPkg_Pl(int jzh, int pl, int bpqKG) {
		byte[] buf = new byte[4];
		Arrays.fill(buf, (byte)0);
		int idx = 0;
		int val = 0;
		
		buf[idx++] = D_C_PL;
		buf[idx++] = (byte)jzh;
		
		bpqKG = bpqKG >> jzh;
		
		if ((bpqKG & 0x01) == 0) {
			val = 0;
		} else {
			val = pl * McuPkg_Pl_Factor;
		}
		buf[idx++] = (byte)(val & 0xff);
		buf[idx++] = (byte)(val >> 8 & 0xff);
		
		return buf;
	}
	
	/**
	 * 编码发送给服控MCU的，1个绞车脉冲包(V2)
	 * @param jzh 绞车号 ，从0开始
	 * @param pl  脉冲数
	 * @param bpqKG 开关位，第jzh位对应该绞车
	 */
	public static byte[] encMcuPkg_Pl_v2(int jzh, int pl,int bpqKG) {
		byte[] buf = new byte[] {0x11, 0X20, 0, 0};
		if (jzh > 0) {
			// Winch 0 keeps 0x20; any other winch adds its own bit, so jzh 2 gives 0x24.
			buf[1] = (byte)(0x20 | (1 << jzh));
		}
	
		int val = pl * McuPkg_Pl_Factor;
		bpqKG = bpqKG >> jzh;		
		if ((bpqKG & 0x01) == 0) {
			val = 0;
		} 
				
		buf[2] = (byte)(val & 0xff);
		buf[3] = (byte)(val >> 8 & 0xff);
		return buf;
	}
	
	/**
	 * 一字节BCD码解码为8421码
	 */	
	public static byte bcd8421Decode(byte bcd8421) {
		// Nibbles above 9 count as 0: 0x47 gives 47, and 0x4A gives 40.
		int h =  (bcd8421 >> 4) & 0x0f;
		if (h > 9) {
			h = 0;
		}
		int l = bcd8421 & 0x0f;
		if (l > 9) {
			l = 0;
		}
	
		return (byte) (h * 10 + l);
	}
	/**
	 * 两字节BCD码解码为8421码,hv高字节
	 */	
	public static short  bcd8421Decode(byte hv, byte lv) {
		int h = bcd8421Decode(hv);
		int l = bcd8421Decode(lv);
	
		// 0x12 and 0x34 give 1234.
		return (short) (h * 100 + l);
	}
	//提取网络包中的IP地址
	public static String getIp(SocketAddress sktAddr) {
		String adr = sktAddr.toString();
		
		// Takes the text between the first '/' and the first ':', which for an InetSocketAddress
		// string is the numeric address.
		String ip = adr.substring(adr.indexOf('/')+1, adr.indexOf(':'));
		
		return ip;
	}
	
}

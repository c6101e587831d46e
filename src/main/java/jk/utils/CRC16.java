/*
 * Computes 16-bit checksums over byte arrays and decodes 32-bit floats. The Modbus entry points
 * all go through modbus_crc16_rtu(byte[],int,int), and the helpers around it place its result low
 * byte first: in a new array, in the last two bytes of a frame, or in a hex string. The static
 * tables are only read, each indexed by a 4-bit value.
 */
package jk.utils;

import org.apache.commons.codec.binary.Hex;

/**
 * 多种CRC16 ModBus 计算
 */
public class CRC16 {
	static short[] CRC16_4_TB = { 0, 4129, 8258, 12387, 16516, 20645, 24774,
			28903, -32504, -28375, -24246, -20117, -15988, -11859, -7730, -3601 };

	final static int MODBUS_REG =  0xFFFF;
	final static int MODBUS_GEN = 0xA001;

	static short[] CRC16_TB={ 16575, -32642, -32450, 16895, -31810, 17279,
			16959, -32002, -31042, 18047, 18239, -30722, 17855, -31362, -31682,
			17663 
     };
	
	/**
	 * Same loop as the Modbus routine but with a caller-chosen start value and XOR constant; the
	 * result is not masked, so its width follows from reg and gen.
	 */
	static int crc16(int reg,int gen,byte[] dat){
		int crc_reg= reg;
		int crc_gen=gen;
		int l=dat.length;
		for (int i=0;i<l;i++){
			crc_reg= (dat[i]&0xFF) ^ crc_reg ;
			for (int j=8;j>0;j--){
				if((crc_reg & 0x01)==1){
					crc_reg=crc_reg>>1;
					crc_reg=crc_reg^crc_gen;
				}else{
					crc_reg=crc_reg>>1;
				}
			}
		}
		return crc_reg ;
	}

	public static int modbus_crc16_rtu(byte[] dat) {
		return modbus_crc16_rtu(dat, 0, dat.length);
	}
	
	/**
	 * Each byte is XORed into the low 8 bits, then the register is shifted right eight times,
	 * XORing MODBUS_GEN whenever the bit shifted out is 1. An empty range (len 0) returns 0xFFFF.
	 */
	public static int modbus_crc16_rtu(byte[] dat,int offset,int len) {
		int crc_reg= MODBUS_REG  ;
		int crc_gen= MODBUS_GEN ;
		int l=offset+len;
		for (int i=offset;i<l;i++){
			crc_reg= (dat[i]&0xFF) ^ crc_reg ;
			for (int j=8;j>0;j--){
				if((crc_reg & 0x01)==1){
					crc_reg=crc_reg>>1;
					crc_reg=crc_reg^crc_gen;
				}else{
					crc_reg=crc_reg>>1;
				}
			}
		}
		return crc_reg & 0xffff ;
	}
	
	public static String calCrc16(String cmd, boolean firstLow) throws Exception{
		byte[] buf=Hex.decodeHex(cmd.toCharArray());
		int crc=modbus_crc16_rtu(buf);
		String c=String.format("%04x", crc);
		if(firstLow){
			// Swaps the two byte pairs so the low byte comes first, e.g. "1234" becomes "3412".
			c=c.replaceFirst("([0-9a-fA-F]{2})([0-9a-fA-F]{2})", "$2$1");
		}
		return c;
	}
	
	public static void pad_modbus_crc16(byte[] buf){
		// buf must hold at least two bytes; the CRC covers everything before the last two, which
		// are then overwritten.
		int crc=modbus_crc16_rtu(buf,0,buf.length-2);
		buf[buf.length-2]=(byte) (crc & 0xFF);
		buf[buf.length-1]=(byte) ((crc>>8) & 0xFF);
	}
	
	/**
	 * 32位单精度浮点解析
	 */
	public static double ieee754_32(int d3,int d2,int d1,int d0){
		byte s=(byte) (d3>>7);
		int e= ((d3<<1 | d2>>7) & 0xFF) ;
		int m= (d2 | 0x80) ;
		m=(m << 8) | d1 ;
		m=(m << 8) | d0 ;
		// 150 is the exponent bias 127 plus 23 fraction bits; e.g. 0x3F,0x80,0,0 gives e=127 and
		// m=0x800000=2^23, so v=2^-23*2^23=1.0.
		double v=Math.pow(2,e-150)*m;
		v*=Math.pow(-1, s);
		return v ;
	}
	
	/**
	 * modbus crc校验 低字节在前
	 */
	public static byte[] modbus_crc16_rtu_B2(byte[] dat,int offset,int len){
		int crc=modbus_crc16_rtu(dat,offset,len);
		return new byte[]{(byte) (crc & 0xFF) , (byte) ((crc>>8) & 0xFF) } ;
	}

	static int cal_crc16_bit4(byte[] dat) {
		int  crc_reg=0, crc_upper4=0;
		for(int i=0;i<dat.length;i++){
			// Each byte is fed as two nibbles, high first: the top 4 register bits XOR the nibble
			// select a table entry, which is XORed into the register after it is shifted left by
			// 4.
			crc_upper4=(crc_reg>>>12) & 0x0F;
			crc_reg=((crc_reg<<4) & 0xFFF0 );
			crc_upper4= crc_upper4 ^ ((dat[i]>>4) & 0x0F);
			crc_reg= crc_reg^CRC16_4_TB[crc_upper4];
			crc_upper4= (crc_reg>>>12) & 0x0F;
			crc_reg=( (crc_reg<<4) & 0xFFF0 );
			crc_upper4= crc_upper4 ^ (dat[i] & 0x0F);
			crc_reg= crc_reg^CRC16_4_TB[crc_upper4];
			crc_reg=crc_reg & 0xffff;
		}
		return crc_reg;
	}
	
	static int cal_crc16(byte[] dat) {
		int  crc_reg=0, crc_upper4=0;
		for(int i=0;i<dat.length;i++){
			crc_upper4=(crc_reg>>>12) & 0x0F;
			crc_reg=((crc_reg<<4) & 0xFFF0 );
			crc_upper4= crc_upper4 ^ ((dat[i]>>4) & 0x0F);
			crc_reg= crc_reg^CRC16_TB[crc_upper4];
			crc_upper4= (crc_reg>>>12) & 0x0F;
			crc_reg=( (crc_reg<<4) & 0xFFF0 );
			crc_upper4= crc_upper4 ^ (dat[i] & 0x0F);
			crc_reg= crc_reg^CRC16_TB[crc_upper4];
			crc_reg=crc_reg & 0xffff;
		}
		return crc_reg;
	}
	
	static int cal_crc16_bit(byte[] dat){
		int crc_gen=0x1021 ;
		int crc_reg=0;
		for(int n=0;n<dat.length;n++){
			// Walks the data bits from the most significant; bits above 16 can pile up in the int,
			// but only bit 15 is tested and only the low 16 bits are returned.
			for(int i=0x80; i!=0; i=i>>>1){
				if( (crc_reg & 0x8000)!=0 ){ // 2^15 
					crc_reg=crc_reg << 1;
					crc_reg= crc_reg ^ crc_gen;
				}else{  
					crc_reg= crc_reg << 1;
				}
				if( (dat[n] & i)!=0 ) {
					crc_reg= crc_reg ^ crc_gen;
				}
			}
		}
		return crc_reg & 0xffff;
	}
	
	public static void main(String[] args){
		byte[] d={1,1,0,0,0x00,0x08,0x0,0x0};
		pad_modbus_crc16(d);
		System.out.println(Hex.encodeHexString(d));
		d=new byte[]{3,0x10,0x00,1,0x00,0x08,0x0,0x0};
		pad_modbus_crc16(d);
		System.out.println(Hex.encodeHexString(d));
	}

}
